/*
 * Binds a header card to an observable item. The title comes from the item's welcome text, the
 * action icon and action button call two different methods of the item, and the button and
 * secondary text are shown only when isWithoutRemoteUse is true. setVariable registers the item as
 * local field 0, and only a whole-object change notice marks it dirty; notices for single
 * properties are ignored. executeBindings then recomputes every bound value and writes them all
 * together, so there is no per-property update.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.timeline.views.TimelineContainerLayout;
import de.zalriza.fundamentals.views.IconView;

public class TimelineHeaderBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Four views are found by id, in slots 5 to 8 of the nine-slot array. They are exposed as
        // fields but are not written by this class. The bound views take slots 1 to 4 and the root
        // layout takes slot 0.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.header_container, 5);
        sViewsWithIds.put(R.id.header, 6);
        sViewsWithIds.put(R.id.rl_content_area, 7);
        // The image id comes from the support design library's R class, not from the app's.
        sViewsWithIds.put(android.support.design.R.id.image, 8);
    }
    // views
    @NonNull
    public final IconView actionIcon;
    @NonNull
    public final Button actionButton;
    @NonNull
    public final RelativeLayout contentArea;
    @NonNull
    public final ImageView headerImage;
    @NonNull
    public final RelativeLayout headerContainer;
    @NonNull
    public final TextView headerTitle;
    @NonNull
    public final TextView secondaryText;
    @NonNull
    public final TextView titleText;
    // variables
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem item;
    // listeners
    private OnClickListenerImpl mItemOnClickAndroidViewViewOnClickListener;
    /**
     * A second reusable listener is kept apart from the first because it forwards to a different
     * method of the same item.
     */
    private OnClickListenerImpl1 mItemOnClickTimelineTrackingClickTrackingTypeTimelineItemSecondaryClickAndroidViewViewOnClickListener;

    @NonNull
    private final TimelineContainerLayout containerLayout;
    /**
     * Bit 0x1 marks a whole-item change and 0x2 a full invalidation. Every check in
     * executeBindings tests 0x3, so either bit rebinds all bound views.
     */
    private long dirtyFlags = -1L;
    public TimelineHeaderBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 reserves the one observed local field that updateRegistration(0, item) uses.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.actionIcon = (IconView) bindings[1];
        this.actionIcon.setTag(null);
        this.actionButton = (Button) bindings[4];
        this.actionButton.setTag(null);
        this.contentArea = (RelativeLayout) bindings[7];
        this.headerContainer = (RelativeLayout) bindings[5];
        this.headerImage = (ImageView) bindings[8];
        this.headerTitle = (TextView) bindings[6];
        this.containerLayout = (TimelineContainerLayout) bindings[0];
        this.containerLayout.setTag(null);
        this.secondaryText = (TextView) bindings[3];
        this.secondaryText.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any pending bits, which does no harm because 0x2 alone passes every
                // 0x3 check.
                dirtyFlags = 0x2L;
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
        this.item = (de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem) variable;
        // Moves change observation from the previous item to this one. With null, observation
        // simply ends.
        updateRegistration(0, this.item);
        invalidateAll();
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onItemChanged((de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem) object, fieldId);
        }
        return false;
    }
    /**
     * Only field id 0, the whole-object notice, is handled. A notice for one property returns
     * false and schedules nothing, so such a change shows only after the item notifies all
     * properties or the binding is invalidated.
     */
    private boolean onItemChanged(de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem ObservableItem, int fieldId) {
        // all properties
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
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the pending bits under the lock, so a change that lands mid-pass
            // sets fresh bits and leads to another pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem item = this.item;
        OnClickListenerImpl1 itemOnClickTimelineTrackingClickTrackingTypeTimelineItemSecondaryClickAndroidViewViewOnClickListener = null;
        java.lang.String itemWelcomeText = null;
        boolean itemWithoutRemoteUse = false;
        OnClickListenerImpl itemOnClickAndroidViewViewOnClickListener = null;
        int viewGone = 0;

        if ((dirtyFlags & 0x3L) != 0) {

                // With a null item every value keeps its default: the title text and both
                // listeners are null and withoutRemoteUse is false, so the button and secondary
                // text end up GONE.
                if (item != null) {
                    // read item.getWelcomeText(viewRoot.context)
                    itemWelcomeText = item.getWelcomeText(getRoot().getContext());
                    // read item.withoutRemoteUse
                    itemWithoutRemoteUse = item.isWithoutRemoteUse();
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(itemWithoutRemoteUse) {
                            dirtyFlags |= 0x8L;
                    }
                    else {
                            dirtyFlags |= 0x4L;
                    }
                }
            if ((dirtyFlags & 0x3L) != 0) {

                    if (item != null) {
                        // read item::onClick
                        if (mItemOnClickAndroidViewViewOnClickListener == null) {
                            mItemOnClickAndroidViewViewOnClickListener = new OnClickListenerImpl();
                        }
                        // Both listener objects are created once and reused, and each pass only
                        // points them at the current item.
                        itemOnClickAndroidViewViewOnClickListener = mItemOnClickAndroidViewViewOnClickListener.setValue(item);
                        // read item::onItemClick
                        if (mItemOnClickTimelineTrackingClickTrackingTypeTimelineItemSecondaryClickAndroidViewViewOnClickListener == null) {
                            mItemOnClickTimelineTrackingClickTrackingTypeTimelineItemSecondaryClickAndroidViewViewOnClickListener = new OnClickListenerImpl1();
                        }
                        itemOnClickTimelineTrackingClickTrackingTypeTimelineItemSecondaryClickAndroidViewViewOnClickListener = mItemOnClickTimelineTrackingClickTrackingTypeTimelineItemSecondaryClickAndroidViewViewOnClickListener.setValue(item);
                    }
            }
            if((dirtyFlags & 0x3L) != 0) {
                // Example: withoutRemoteUse true makes both the button and the secondary text
                // VISIBLE; false makes both GONE, which also removes them from layout.
                if(itemWithoutRemoteUse) {
                        // read item.withoutRemoteUse ? View.VISIBLE : View.GONE
                        viewGone = android.view.View.VISIBLE;
                }
                else {
                        // read item.withoutRemoteUse ? View.VISIBLE : View.GONE
                        viewGone = android.view.View.GONE;
                }
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // The icon calls onItemClick and the button calls onClick, both on the same item.
            this.actionIcon.setOnClickListener(itemOnClickTimelineTrackingClickTrackingTypeTimelineItemSecondaryClickAndroidViewViewOnClickListener);
            this.actionButton.setOnClickListener(itemOnClickAndroidViewViewOnClickListener);
            this.actionButton.setVisibility(viewGone);
            this.secondaryText.setVisibility(viewGone);
            // A null welcome text leaves the title empty.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, itemWelcomeText);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem value;
        public OnClickListenerImpl setValue(de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem value) {
            this.value = value;
            // Returns null for a null item, so the view's listener is cleared and does not point
            // at a stale item.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the clicked view to the item's onClick. This is the listener that
            // executeBindings puts on actionButton.
            this.value.onClick(arg0);        }
    }
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem value;
        public OnClickListenerImpl1 setValue(de.zalriza.fundamentals.timeline.viewmodel.MyFritzWelcomeItem value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Wraps the item the same way as OnClickListenerImpl but calls onItemClick instead, so
            // two views can trigger different behaviour on one item.
            this.value.onItemClick(arg0);        }
    }
}
