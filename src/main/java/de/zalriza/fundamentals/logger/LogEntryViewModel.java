/*
 * Observable holder for the text of one log list row; setText notifies bound views through the
 * logListEntry binding id.
 */
package de.zalriza.fundamentals.logger;

import android.databinding.BaseObservable;

import de.zalriza.fundamentals.BindingIds;

public class LogEntryViewModel extends BaseObservable {

    private String text;

    public String getText(){
        return text;
    }

    public void setText(String text){
        this.text = text;
        notifyPropertyChanged(BindingIds.logListEntry);
    }

}
