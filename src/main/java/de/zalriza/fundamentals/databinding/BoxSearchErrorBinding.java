/*
 * Shows an error message and a retry button from a BoxSearchErrorViewModel. The view model is not
 * observed, so the views change only after setVariable or invalidateAll marks the flags and
 * executeBindings runs. Either bit leads to the same pass, which reads two string resources and
 * binds an ErrorClickListener that forwards retry clicks to the view model.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;

public class BoxSearchErrorBinding extends ViewDataBinding {
    
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The image view has no binding expression, so it is located by this id and stored at
        // index 3.
        sViewsWithIds.put(R.id.box_search_error_image, 3);
    }
    
    @NonNull
    public final CoordinatorLayout errorContainer;
    
    @NonNull
    public final ImageView errorIcon;
    
    @NonNull
    public final TextView errorText;
    
    @NonNull
    public final Button retryButton;
    
    @Nullable
    private de.zalriza.fundamentals.boxsearch.ui.BoxSearchErrorViewModel viewModel;
    
    private BoxSearchErrorBinding.ErrorClickListener clickListener;
    /**
     * Bit 0x1 comes from setVariable and 0x2 from invalidateAll; executeBindings treats them alike
     * under the 0x3 mask.
     */
    private long dirtyFlags = -1L;

    public BoxSearchErrorBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Zero observed local fields: property changes inside the view model never reach this
        // binding, and onFieldChange answers false.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.retryButton = (Button) bindings[2];
        this.retryButton.setTag(null);
        this.errorContainer = (CoordinatorLayout) bindings[0];
        this.errorContainer.setTag(null);
        this.errorIcon = (ImageView) bindings[3];
        // No tag is cleared here because this view was found by id, not by a binding tag.
        this.errorText = (TextView) bindings[1];
        this.errorText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        // There is no registration step as in the observed bindings; the field is simply replaced.
        this.viewModel = (de.zalriza.fundamentals.boxsearch.ui.BoxSearchErrorViewModel) variable;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        requestRebind();
        return true;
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
    protected boolean onFieldChange(int index, Object localFieldObj, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock keeps bits set during this pass for the next one.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        int buttonTextRes = 0;
        de.zalriza.fundamentals.boxsearch.ui.BoxSearchErrorViewModel viewModel = this.viewModel;
        int messageRes = 0;
        BoxSearchErrorBinding.ErrorClickListener retryClickListener = null;
        BoxSearchErrorBinding.ErrorClickListener listenerInstance = null;

        if ((dirtyFlags & 0x3L) != 0) {
                if (viewModel != null) {
                    messageRes = viewModel.getErrorMessageRes();
                    buttonTextRes = viewModel.getErrorButtonTextRes();

                    // the click listener is created once and rebound to the current view model
                    listenerInstance = (clickListener == null) ? (clickListener = new BoxSearchErrorBinding.ErrorClickListener()) : clickListener;
                    retryClickListener = listenerInstance.bind(viewModel);
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Runs even when the view model is null, so a cleared view model removes the old
            // listener and sets resource 0 as the text.
            this.retryButton.setOnClickListener(retryClickListener);
            this.retryButton.setText(buttonTextRes);
            this.errorText.setText(messageRes);
        }
    }

    /**
     * bind stores the given view model and returns null for a null one, so a cleared view model
     * attaches no listener to the button.
     */
    public static class ErrorClickListener implements View.OnClickListener {

        private de.zalriza.fundamentals.boxsearch.ui.BoxSearchErrorViewModel viewModel;

        public ErrorClickListener bind(de.zalriza.fundamentals.boxsearch.ui.BoxSearchErrorViewModel viewModel) {
            this.viewModel = viewModel;
            return ((viewModel == null) ? null : this);
        }

        @Override
        public void onClick(View arg0) {
            // Forwards the clicked view to the view model stored by the latest bind call.
            viewModel.onRetryClick(arg0);
        }
    }
}
