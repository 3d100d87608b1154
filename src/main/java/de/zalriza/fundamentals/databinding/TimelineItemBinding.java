/*
 * Binds one timeline card to a BoxMessageItem: title and subtitle texts plus a click handler on
 * the type icon. setVariable and field id 0 notifications from the item mark the binding dirty.
 * executeBindings then asks the item for both texts using the root view's Context and binds a
 * TimelineClickListener that forwards icon clicks to onItemClick. The card, header container and
 * warning icon are looked up and exposed but never written here.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.timeline.views.TimelineContainerLayout;
import de.zalriza.fundamentals.views.IconView;

public class TimelineItemBinding extends ViewDataBinding {
    
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // These three views carry no binding expression, so they are found by id and placed at
        // indices 4 to 6, after the four tagged views.
        sViewsWithIds.put(R.id.card_view, 4);
        sViewsWithIds.put(R.id.header_container, 5);
        sViewsWithIds.put(R.id.warning_icon, 6);
    }
    
    @NonNull
    public final IconView typeIcon;
    
    @NonNull
    public final CardView cardView;
    
    @NonNull
    public final TextView titleText;
    
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.BoxMessageItem viewModel;
    
    @NonNull
    private final TimelineContainerLayout timelineContainer;
    
    private TimelineItemBinding.TimelineClickListener clickHandler;
    
    @NonNull
    public final RelativeLayout headerContainer;
    
    @NonNull
    public final TextView subtitleText;
    
    @NonNull
    public final IconView warningIcon;
    
    /**
     * 0x1 is a field id 0 notification, and 0x2 is full invalidation, which setVariable also uses;
     * executeBindings treats both alike under the 0x3 mask.
     */
    private long dirtyFlags = -1L;

    public TimelineItemBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // Collects seven views; only the four with binding tags, indices 0 to 3, have their tags
        // cleared below.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.typeIcon = (IconView) bindings[2];
        this.typeIcon.setTag(null);
        this.cardView = (CardView) bindings[4];
        this.titleText = (TextView) bindings[1];
        this.titleText.setTag(null);
        this.headerContainer = (RelativeLayout) bindings[5];
        this.timelineContainer = (TimelineContainerLayout) bindings[0];
        this.timelineContainer.setTag(null);
        this.subtitleText = (TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.warningIcon = (IconView) bindings[6];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }
    /**
     * The binding's one variable goes under the id BindingIds.viewModel.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other variable id returns false with no state change.
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        this.viewModel = (de.zalriza.fundamentals.timeline.viewmodel.BoxMessageItem) variable;
        // Moves the change subscription from the previous item to this one.
        updateRegistration(0, this.viewModel);
        // Sets the flags to 0x2 outright instead of adding 0x1, so each new item triggers a full
        // rebind of both texts and the listener.
        invalidateAll();
        return true;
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
        switch (index) {
            case 0 :
                return onChangeViewModel((de.zalriza.fundamentals.timeline.viewmodel.BoxMessageItem) localFieldObj, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(de.zalriza.fundamentals.timeline.viewmodel.BoxMessageItem viewModel, int fieldId) {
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
        // Flags are copied and cleared under the lock so bits set during this pass lead to another
        // one.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        de.zalriza.fundamentals.timeline.viewmodel.BoxMessageItem viewModel = this.viewModel;
        String title = null;
        String subtitle = null;
        TimelineItemBinding.TimelineClickListener iconClickListener = null;
        TimelineItemBinding.TimelineClickListener listenerInstance = null;

        if ((dirtyFlags & 0x3L) != 0) {

                if (viewModel != null) {
                    // Both texts are produced by the item from the root view's Context at bind
                    // time.
                    subtitle = viewModel.getMessage(getRoot().getContext());
                    title = viewModel.getTitle(getRoot().getContext());

                    // the click listener is created once and rebound to the current item
                    listenerInstance = (clickHandler == null) ? (clickHandler = new TimelineItemBinding.TimelineClickListener()) : clickHandler;
                    iconClickListener = listenerInstance.bind(viewModel);
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // A null item leaves iconClickListener null, which removes any earlier click handler,
            // and null texts are written to both text views.
            this.typeIcon.setOnClickListener(iconClickListener);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, title);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, subtitle);
        }
    }
    /**
     * bind stores the given item and returns null for a null one, so a cleared item attaches no
     * listener; onClick reads whichever item was stored last.
     */
    public static class TimelineClickListener implements View.OnClickListener {
        private de.zalriza.fundamentals.timeline.viewmodel.BoxMessageItem viewModel;
        public TimelineClickListener bind(de.zalriza.fundamentals.timeline.viewmodel.BoxMessageItem viewModel) {
            this.viewModel = viewModel;
            return ((viewModel == null) ? null : this);
        }
        @Override
        public void onClick(View arg0) {
            this.viewModel.onItemClick(arg0);
        }
    }
}
