/*
 * Shows a CallItem's number as HTML-styled text in a TextView inside a timeline container.
 * setVariable stores and observes the item and schedules a rebind, and a property change on the
 * item sets dirty bit 0x1 through onFieldChange. executeBindings takes the dirty bits and, when
 * bit 0x1 or 0x2 is set, reads getNumber, parses it with Html.fromHtml and writes the result to
 * the text view.
 */
package de.zalriza.fundamentals.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;

public class TimelineEntryTextBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    @NonNull
    private final de.zalriza.fundamentals.timeline.views.TimelineContainerLayout container;
    @NonNull
    private final android.widget.TextView textView;

    public TimelineEntryTextBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // Two slots: 0 is the container root and 1 the text view, both found by their binding tags
        // and then untagged.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.container = (de.zalriza.fundamentals.timeline.views.TimelineContainerLayout) bindings[0];
        this.container.setTag(null);
        this.textView = (android.widget.TextView) bindings[1];
        this.textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    /**
     * Bit 0x1 means the entry reported a change and bit 0x2 a full invalidation; the constructor's
     * invalidateAll overwrites this start value with 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.CallItem entry;

    public void invalidateAll() {
        synchronized(this) {
            // Overwrites instead of OR-ing; 0x2 alone is enough to force the whole view update.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * The binding's one variable goes under the id BindingIds.viewModel.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        this.entry = (de.zalriza.fundamentals.timeline.viewmodel.CallItem) variable;
        // Observes the new entry under local id 0, the case that onFieldChange routes to
        // onChangeEntry.
        updateRegistration(0, this.entry);
        invalidateAll();
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeEntry((de.zalriza.fundamentals.timeline.viewmodel.CallItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeEntry(de.zalriza.fundamentals.timeline.viewmodel.CallItem Entry, int fieldId) {
        // field id 0 stands for a change of all properties
        if (fieldId == 0) {
            synchronized(this) {
                    // OR keeps a pending 0x2, and returning true asks the base class for a rebind.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Reading and clearing under the lock means a change reported during this pass sets
            // new bits and triggers another pass.
            mDirtyFlags = 0;
        }
        de.zalriza.fundamentals.timeline.viewmodel.CallItem entry = this.entry;
        java.lang.CharSequence callItemNumberHtml = null;
        java.lang.String callItemNumber = null;

        // The mask 0x3 covers both bits, so 0x1 after a property change and 0x2 after setVariable
        // both lead here.
        if ((dirtyFlags & 0x3L) != 0) {

                // Without an entry the text stays null, which clears the text view.
                if (entry != null) {
                    callItemNumber = entry.getNumber();
                    // Html.fromHtml turns markup in the number into styled text, e.g. "<b>123</b>"
                    // becomes a bold 123.
                    callItemNumberHtml = Html.fromHtml(callItemNumber);
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // If neither bit is set, the text view keeps what it showed before.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.textView, callItemNumberHtml);
        }
    }
    /* flag mapping
        flag 0 (0x1L): entry
        flag 1 (0x2L): null
    flag mapping end*/
}
