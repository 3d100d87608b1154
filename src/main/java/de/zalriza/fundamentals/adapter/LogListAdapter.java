/*
 * RecyclerView adapter that shows a list of strings as rows of the data-bound log_list_entry
 * layout. RecyclerView's onCreateViewHolder and onBindViewHolder pass straight to createHolder and
 * bindHolder, and the row count is the list size.
 */
package de.zalriza.fundamentals.adapter;

import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.zalriza.fundamentals.databinding.LogTextBinding;
import de.zalriza.fundamentals.AppResources;
import de.zalriza.fundamentals.logger.BindingViewHolder;
import de.zalriza.fundamentals.logger.LogEntryViewModel;

import java.util.List;

public class LogListAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, not copied, so getItemCount always reflects the caller's current list.
     */
    private List<String> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place holders are made.
        bindHolder((BindingViewHolder<LogTextBinding>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public LogListAdapter(List<String> items) {
        this.items = items;
    }

    public BindingViewHolder<LogTextBinding> createHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent because RecyclerView adds the row itself. viewType is ignored
        // because every row uses one layout.
        LogTextBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), AppResources.Layout.log_list_entry, parent, false);
        return new BindingViewHolder<>(binding);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindHolder(BindingViewHolder<LogTextBinding> holder, int position) {
        // Each bind makes a new view model, so a recycled row never keeps the model of the row it
        // showed before.
        LogEntryViewModel model = new LogEntryViewModel();
        holder.getBinding().setViewModel(model);
        model.setText(items.get(position));
    }
}
