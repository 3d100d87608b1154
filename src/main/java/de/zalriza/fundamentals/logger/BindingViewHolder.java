/*
 * Wraps a data-binding object in a RecyclerView holder, passing the binding's root view to the
 * base class as the item view so adapters can reach the bound layout through getBinding.
 */
package de.zalriza.fundamentals.logger;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class BindingViewHolder<T extends ViewDataBinding> extends RecyclerView.ViewHolder {

    private final T binding;

    public BindingViewHolder(T binding){
        super(binding.getRoot());
        this.binding = binding;
    }

    public final T getBinding(){
        return binding;
    }

}
