/*
 * Holds an icon layout made of two views, an IconView in slot 0 and an ImageView in slot 1, and
 * tracks whether the TimelineEventItem given to it needs a rebind. setVariable stores the item,
 * observes it under local field id 0 and schedules a full rebind. A change reported by the item
 * reaches onFieldChange and sets dirty bit 0x1. A parent binding can instead hand over the item
 * through setEntry and run the bind itself.
 */
package de.zalriza.fundamentals.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class TimelineEntryIconBinding extends android.databinding.ViewDataBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    @NonNull
    public final android.widget.ImageView imageView;
    @NonNull
    public final de.zalriza.fundamentals.views.IconView iconView;

    public TimelineEntryIconBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View[] roots) {
        // roots[0] is the binding root, and the 1 sizes the observer slots for the single
        // observable, the entry at local id 0.
        super(bindingComponent, roots[0], 1);
        // Builds a two-slot array from the roots' binding tags; with no includes and no id-only
        // views, both slots come from tagged views.
        final Object[] bindings = mapBindings(bindingComponent, roots, 2, sIncludes, sViewsWithIds);
        this.imageView = (android.widget.ImageView) bindings[1];
        // The tag served only to find the view during mapping, so it is cleared once the view is
        // in its field.
        this.imageView.setTag(null);
        this.iconView = (de.zalriza.fundamentals.views.IconView) bindings[0];
        this.iconView.setTag(null);
        setRootTag(roots);
        invalidateAll();
    }
    /**
     * Bit 0x1 marks a change reported by the entry and bit 0x2 a full invalidation; the
     * constructor's invalidateAll replaces this all-ones start value with 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem entry;

    public void invalidateAll() {
        synchronized(this) {
            // Assigns instead of OR-ing, so any pending 0x1 is folded into the single full-rebind
            // bit.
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
        this.entry = (de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem) variable;
        // Observes the new entry under local id 0, the id that onFieldChange switches on.
        updateRegistration(0, this.entry);
        invalidateAll();
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, e.g. 0x1 after an entry change or 0x2 after invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setEntry(@Nullable de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem Entry) {
        this.entry = Entry;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeEntry((de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeEntry(de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem Entry, int fieldId) {
        // field id 0 stands for a change of all properties
        if (fieldId == 0) {
            synchronized(this) {
                    // OR keeps an already pending 0x2, and returning true tells the base class to
                    // schedule a rebind.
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
            // Takes and clears the bits under the same lock as the writers, so a change that
            // arrives during this pass sets fresh bits for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /* flag mapping
        flag 0 (0x1L): entry
        flag 1 (0x2L): null
    flag mapping end*/
}
