/*
 * Shows the text of one LogEntryViewModel in a single TextView. The view model is observed, but
 * only a field id 0 notification or a new view model marks the binding dirty. executeBindings then
 * reads getText and writes it; a null view model writes a null text.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

public class LogTextBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final TextView messageText;
    // variables
    @Nullable
    private de.zalriza.fundamentals.logger.LogEntryViewModel viewModel;
    
    /**
     * 0x1 is a new view model or field id 0, and 0x2 is full invalidation; both fall inside the
     * 0x3 mask used to read and write the message.
     */
    private long dirtyFlags = -1L;
    
    public LogTextBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // The layout's only bound view is its root, stored at index 0.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.messageText = (TextView) bindings[0];
        this.messageText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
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
            setViewModel((de.zalriza.fundamentals.logger.LogEntryViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(@Nullable de.zalriza.fundamentals.logger.LogEntryViewModel viewModel) {
        // Moves the subscription to the new entry so its later notifications reach onFieldChange.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object obj, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((de.zalriza.fundamentals.logger.LogEntryViewModel) obj, fieldId);
        }
        return false;
    }
    /**
     * Any field id other than 0 returns false, so such a notification does not refresh the shown
     * text.
     */
    private boolean onChangeViewModel(de.zalriza.fundamentals.logger.LogEntryViewModel viewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock hands bits set during this pass to the next one.
        long BIT_REFERENCE_dirtyFlags = 0;
        synchronized (this) {
            BIT_REFERENCE_dirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        de.zalriza.fundamentals.logger.LogEntryViewModel viewModel = this.viewModel;
        String message = null;
        if ((BIT_REFERENCE_dirtyFlags & 0x3L) != 0) {

                if (viewModel != null) {
                    message = viewModel.getText();
                }
        }
        if ((BIT_REFERENCE_dirtyFlags & 0x3L) != 0) {
            // A null message, from a null view model, is passed on as is.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.messageText, message);
        }
    }
}
