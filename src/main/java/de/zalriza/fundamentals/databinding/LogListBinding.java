/*
 * Binds a single RecyclerView to the adapter supplied by an observed LogViewModel. Setting the
 * view model, a field id 0 or 1 notification, or invalidateAll each set one bit. Any of them makes
 * executeBindings fetch the adapter again and hand it to the list.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

public class LogListBinding extends ViewDataBinding {
    
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    
    @NonNull
    public final RecyclerView logList;
    
    @Nullable
    private de.zalriza.fundamentals.logger.LogViewModel viewModel;
    
    /**
     * 0x1 is a new view model or field id 0, 0x2 is field id 1, and 0x4 is full invalidation; the
     * 0x7 mask in executeBindings reacts to any of them.
     */
    private long dirtyFlags = -1L;

    public LogListBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.logList = (RecyclerView) bindings[0];
        this.logList.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (de.zalriza.fundamentals.BindingIds.viewModel == variableId) {
            setViewModel((de.zalriza.fundamentals.logger.LogViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(@Nullable de.zalriza.fundamentals.logger.LogViewModel viewModel) {
        // Moves the change subscription from the old view model to this one, so later
        // notifications reach onFieldChange under index 0.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // The binding is itself observable; this tells listeners registered on the binding that
        // one of its properties changed.
        notifyPropertyChanged(19);
        super.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object obj, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((de.zalriza.fundamentals.logger.LogViewModel) obj, fieldId);
        }
        return false;
    }
    /**
     * Field ids other than 0 and 1 return false, so those notifications leave the list's adapter
     * in place.
     */
    private boolean onChangeViewModel(de.zalriza.fundamentals.logger.LogViewModel viewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long BIT_REFERENCE_dirtyFlags = 0;
        synchronized (this) {
            BIT_REFERENCE_dirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        de.zalriza.fundamentals.logger.LogViewModel viewModel = this.viewModel;

        de.zalriza.fundamentals.adapter.LogListAdapter adapter = null;

        // With no view model the adapter stays null, and setAdapter(null) below detaches the
        // previous adapter from the list.
        if ((BIT_REFERENCE_dirtyFlags & 0x7L) != 0) {

                if (viewModel != null) {
                    // read viewModel.adapter
                    adapter = viewModel.getAdapter();
                }
        }
        if ((BIT_REFERENCE_dirtyFlags & 0x7L) != 0) {
            this.logList.setAdapter(adapter);
        }
    }
}
