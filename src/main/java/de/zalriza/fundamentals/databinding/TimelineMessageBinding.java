/*
 * Binds a ShowTamItem to a message card and makes the card's icon and title clickable through to
 * the item. setVariable stores and observes the item and schedules a rebind, and property changes
 * on the item set dirty bit 0x1. Each bind with bit 0x1 or 0x2 set points two cached listener
 * objects at the current item, or clears both listeners when there is no item. The header, message
 * text, card and header container are found by id and exposed as fields, and the binding writes
 * nothing to them.
 */
package de.zalriza.fundamentals.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class TimelineMessageBinding extends android.databinding.ViewDataBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // These four views are found by id into slots 3–6; slots 0–2 (container, icon, title) are
        // tagged views whose tags the constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.card_view, 3);
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.header_container, 4);
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.header, 5);
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.message_text, 6);
    }
    @NonNull
    public final android.support.v7.widget.CardView cardView;
    @NonNull
    private final de.zalriza.fundamentals.timeline.views.TimelineContainerLayout container;
    @NonNull
    public final android.widget.RelativeLayout headerContainer;
    @NonNull
    public final de.zalriza.fundamentals.views.IconView iconView;
    @NonNull
    public final android.widget.TextView headerText;
    @NonNull
    public final android.widget.TextView messageText;
    @NonNull
    private final android.widget.TextView titleText;

    public TimelineMessageBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // Seven slots: three tagged views plus the four id-found views.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.cardView = (android.support.v7.widget.CardView) bindings[3];
        this.headerContainer = (android.widget.RelativeLayout) bindings[4];
        this.iconView = (de.zalriza.fundamentals.views.IconView) bindings[1];
        this.iconView.setTag(null);
        this.headerText = (android.widget.TextView) bindings[5];
        this.container = (de.zalriza.fundamentals.timeline.views.TimelineContainerLayout) bindings[0];
        this.container.setTag(null);
        this.messageText = (android.widget.TextView) bindings[6];
        this.titleText = (android.widget.TextView) bindings[2];
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    /**
     * Bit 0x1 means the entry reported a change and bit 0x2 a full invalidation; the constructor's
     * invalidateAll replaces this start value with 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem entry;

    public void invalidateAll() {
        synchronized(this) {
            // Overwrites instead of OR-ing; 0x2 alone forces both listeners to be rewritten.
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
        this.entry = (de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem) variable;
        // Observes the new entry under local id 0, which onFieldChange maps to onChangeEntry.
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
                return onChangeEntry((de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeEntry(de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem Entry, int fieldId) {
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
        de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem entry = this.entry;
        SecondaryClickListener entrySecondaryClickListener;
        PrimaryClickListener entryPrimaryClickListener;

        // When there is no entry or no dirty bit, both listeners are null; the write below runs
        // only when a bit is set, so in practice the null case is what clears them.
        if ((dirtyFlags & 0x3L) != 0 && entry != null) {
            PrimaryClickListener primaryClickListener;
            // Each listener is created on the first bind that has an entry, then reused and only
            // repointed at the current entry.
            if (primaryListener == null) {
                primaryClickListener = new PrimaryClickListener();
                primaryListener = primaryClickListener;
            } else {
                primaryClickListener = primaryListener;
            }
            // Since entry is non-null here, withEntry returns the cached instance itself.
            entryPrimaryClickListener = primaryClickListener.withEntry(entry);
            SecondaryClickListener secondaryClickListener;
            if (secondaryListener == null) {
                secondaryClickListener = new SecondaryClickListener();
                secondaryListener = secondaryClickListener;
            } else {
                secondaryClickListener = secondaryListener;
            }
            entrySecondaryClickListener = secondaryClickListener.withEntry(entry);
        } else {
            entrySecondaryClickListener = null;
            entryPrimaryClickListener = null;
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The secondary adapter goes on the icon and forwards to onClick; the primary one
            // goes on the title and forwards to onClick too.
            this.iconView.setOnClickListener(entrySecondaryClickListener);
            this.titleText.setOnClickListener(entryPrimaryClickListener);
        }
    }
    /**
     * Installed on the icon view; it keeps the entry from the last withEntry call.
     */
    public static class SecondaryClickListener implements android.view.View.OnClickListener{
        private de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem entry;
        public SecondaryClickListener withEntry(de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem entry) {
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
     * Installed on the title text; it works like the icon's listener.
     */
    public static class PrimaryClickListener implements android.view.View.OnClickListener{
        private de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem entry;
        public PrimaryClickListener withEntry(de.zalriza.fundamentals.timeline.viewmodel.ShowTamItem entry) {
            this.entry = entry;
            return (entry == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View view){
            this.entry.onClick(view);
        }
    }
    /**
     * Both stay null until the first bind that has an entry.
     */
    private PrimaryClickListener primaryListener;
    private SecondaryClickListener secondaryListener;
    /* flag mapping
        flag 0 (0x1L): entry
        flag 1 (0x2L): null
    flag mapping end*/
}
