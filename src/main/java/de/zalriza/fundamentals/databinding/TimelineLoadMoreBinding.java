/*
 * Binds a DisableFrameItem to a "load more" card so that clicks on its button frame reach the
 * item's onClick. setVariable stores and observes the item and schedules a rebind, and property
 * changes on the item set dirty bit 0x1. On each bind with either bit set, executeBindings points
 * one cached ClickListener at the current item and installs it on the frame, or installs null when
 * there is no item. The card and its icon are exposed as fields, but the binding writes nothing to
 * them.
 */
package de.zalriza.fundamentals.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class TimelineLoadMoreBinding extends android.databinding.ViewDataBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // These two views are found by id into slots 2 and 3; slots 0 (the container) and 1 (the
        // button frame) are tagged views.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.card_load_more_button, 2);
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.button_icon, 3);
    }
    @NonNull
    public final android.widget.ImageView buttonIcon;
    @NonNull
    private final android.widget.FrameLayout loadMoreButton;
    @NonNull
    public final android.support.v7.widget.CardView loadMoreCard;
    @NonNull
    private final de.zalriza.fundamentals.timeline.views.TimelineContainerLayout container;

    public TimelineLoadMoreBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.buttonIcon = (android.widget.ImageView) bindings[3];
        this.loadMoreCard = (android.support.v7.widget.CardView) bindings[2];
        this.container = (de.zalriza.fundamentals.timeline.views.TimelineContainerLayout) bindings[0];
        this.container.setTag(null);
        this.loadMoreButton = (android.widget.FrameLayout) bindings[1];
        // Only tagged views have their tag cleared; the id-found card and icon keep theirs.
        this.loadMoreButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    /**
     * Bit 0x1 means the entry reported a change and bit 0x2 a full invalidation; the constructor's
     * invalidateAll replaces this start value with 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.DisableFrameItem entry;

    public void invalidateAll() {
        synchronized(this) {
            // Overwrites instead of OR-ing; 0x2 alone forces the listener to be rewritten.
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
        this.entry = (de.zalriza.fundamentals.timeline.viewmodel.DisableFrameItem) variable;
        // Observes the new entry under local id 0, the case that onFieldChange handles.
        updateRegistration(0, this.entry);
        invalidateAll();
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, e.g. 0x1 after an entry change or 0x2 after setVariable.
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
                return onChangeEntry((de.zalriza.fundamentals.timeline.viewmodel.DisableFrameItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeEntry(de.zalriza.fundamentals.timeline.viewmodel.DisableFrameItem Entry, int fieldId) {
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
            // Taking and clearing the bits under the lock means a change reported during this pass
            // triggers another pass.
            mDirtyFlags = 0;
        }
        ClickListener entryClickListener = null;
        de.zalriza.fundamentals.timeline.viewmodel.DisableFrameItem entry = this.entry;

        // With no entry this block is skipped and entryClickListener stays null, so the write
        // below removes the frame's listener.
        if ((dirtyFlags & 0x3L) != 0 && entry != null) {
            ClickListener listener;
            // The listener is created on the first bind that has an entry, then reused and only
            // repointed.
            if (clickListener == null) {
                listener = new ClickListener();
                clickListener = listener;
            } else {
                listener = clickListener;
            }
            entryClickListener = listener.withEntry(entry);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // E.g. after setVariable(null) the bits are 0x2 and entry is null, so
            // setOnClickListener(null) leaves the frame without a listener.
            this.loadMoreButton.setOnClickListener(entryClickListener);
        }
    }
    /**
     * Forwards clicks to the entry's onClick; valid only after withEntry was last called
     * with a non-null entry.
     */
    public static class ClickListener implements android.view.View.OnClickListener{
        private de.zalriza.fundamentals.timeline.viewmodel.DisableFrameItem entry;
        public ClickListener withEntry(de.zalriza.fundamentals.timeline.viewmodel.DisableFrameItem entry) {
            this.entry = entry;
            // Returning null for a null entry lets the result go straight to setOnClickListener to
            // clear it.
            return (entry == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View view){
            this.entry.onClick(view);
        }
    }
    /**
     * Stays null until the first bind that has an entry.
     */
    private ClickListener clickListener;
    /* flag mapping
        flag 0 (0x1L): entry
        flag 1 (0x2L): null
    flag mapping end*/
}
