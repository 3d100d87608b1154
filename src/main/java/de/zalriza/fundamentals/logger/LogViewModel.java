/*
 * Observable state for LogActivity: asks its LogLoader for an adapter and exposes it to the
 * layout, notifying the adapter binding id on each change. setProvider must come before
 * getTitleRes, isHomeUpEnabled or loadFromBundle, which all call the provider, and getLastPosition
 * needs an adapter already set.
 */
package de.zalriza.fundamentals.logger;

import android.databinding.BaseObservable;
import android.os.Bundle;
import android.support.annotation.NonNull;

import de.zalriza.fundamentals.BindingIds;
import de.zalriza.fundamentals.adapter.LogListAdapter;

public class LogViewModel extends BaseObservable {

    private LogListAdapter adapter;
    private LogLoader provider;

    public LogListAdapter getAdapter(){
        return adapter;
    }

    public void setAdapter(LogListAdapter adapter){
        this.adapter = adapter;
        notifyPropertyChanged(BindingIds.adapter);
    }

    public int getTitleRes(){
        return provider.getTitleResId();
    }

    public boolean isHomeUpEnabled(){
        return provider.isHomeUpEnabled();
    }

    public void loadFromBundle(Bundle extras){
        setAdapter(provider.loadEntries(extras));
    }

    public int getLastPosition(){
        return getAdapter().getItemCount() - 1;
    }

    public void setProvider(@NonNull LogLoader provider) {
        this.provider = provider;
    }
}
