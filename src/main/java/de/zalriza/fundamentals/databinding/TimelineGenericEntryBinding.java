/*
 * Binds a TimelineEventItem to an expandable timeline card: title, subtitle, detail, status and
 * date texts, an icon, two action buttons, a description container and two styled sections, plus
 * two nested icon bindings included inside the top-text and bottom sections. setVariable stores
 * and observes the item and invalidates this binding and both nested ones; a property change on
 * the item sets bit 0x1 through onFieldChange. executeBindings reads every value from the item,
 * derives visibilities, the single-line mode and the bottom section's size, writes them all to the
 * views, and then runs the nested bindings after handing them the same item. The two click
 * listener objects are created once and pointed at the current item on each bind.
 */
package de.zalriza.fundamentals.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class TimelineGenericEntryBinding extends android.databinding.ViewDataBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // 18 slots: 0–12 are tagged views, 13–14 the nested bindings and 15–17 views found by id.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(18);
        // The timeline_entry_icon include inside slot 3 (topTextSection) is bound as a nested
        // binding in slot 13.
        sIncludes.setIncludes(
                3
                , new String[] {"timeline_entry_icon"}
                , new int[] {13}
                , new int[] {de.zalriza.android.fritzappmedia.R.layout.timeline_entry_icon});
        // Likewise, the include inside slot 7 (bottomSection) becomes the nested binding in slot
        // 14.
        sIncludes.setIncludes(
                7
                , new String[] {"timeline_entry_icon"}
                , new int[] {14}
                , new int[] {de.zalriza.android.fritzappmedia.R.layout.timeline_entry_icon});
        // These three views carry no binding tag and are looked up by id into slots 15–17, so the
        // constructor leaves their tags alone.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.timeline_generic_entry_top_text_section, 15);
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.timeline_generic_entry_expanded_section, 16);
        sViewsWithIds.put(de.zalriza.android.fritzappmedia.R.id.timeline_generic_entry_augmentation, 17);
    }
    @NonNull
    public final android.widget.FrameLayout augmentationLayout;
    @NonNull
    private final de.zalriza.fundamentals.timeline.views.TimelineContainerLayout container;
    @NonNull
    public final de.zalriza.fundamentals.expandablecardview.ExpandableCardView expandableCard;
    @NonNull
    public final android.widget.LinearLayout expandedSection;
    @NonNull
    private final android.widget.TextView primaryButton;
    @NonNull
    private final android.widget.TextView secondaryButton;
    @NonNull
    private final android.widget.LinearLayout descriptionContainer;
    @Nullable
    private final de.zalriza.fundamentals.databinding.TimelineEntryIconBinding headerEntryBinding;
    @NonNull
    private final android.widget.TextView titleText;
    @Nullable
    private final de.zalriza.fundamentals.databinding.TimelineEntryIconBinding footerEntryBinding;
    @NonNull
    private final android.widget.ImageView iconView;
    @NonNull
    private final android.widget.TextView dateText;
    @NonNull
    public final android.widget.TextView subtitleText;
    @NonNull
    public final android.widget.TextView detailText;
    @NonNull
    public final android.widget.RelativeLayout topTextSection;
    @NonNull
    public final android.widget.RelativeLayout bottomSection;
    @NonNull
    public final android.widget.TextView statusText;
    @NonNull
    public final android.widget.LinearLayout topSection;

    public TimelineGenericEntryBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds);
        this.augmentationLayout = (android.widget.FrameLayout) bindings[17];
        this.container = (de.zalriza.fundamentals.timeline.views.TimelineContainerLayout) bindings[0];
        this.container.setTag(null);
        this.expandableCard = (de.zalriza.fundamentals.expandablecardview.ExpandableCardView) bindings[2];
        // Unlike the other tagged views, the card does not have its tag cleared; it receives the
        // marker string "applySeparator".
        this.expandableCard.setTag("applySeparator");
        this.expandedSection = (android.widget.LinearLayout) bindings[16];
        this.primaryButton = (android.widget.TextView) bindings[10];
        this.primaryButton.setTag(null);
        this.secondaryButton = (android.widget.TextView) bindings[11];
        this.secondaryButton.setTag(null);
        this.descriptionContainer = (android.widget.LinearLayout) bindings[12];
        this.descriptionContainer.setTag(null);
        this.headerEntryBinding = (de.zalriza.fundamentals.databinding.TimelineEntryIconBinding) bindings[13];
        // Links the nested binding to this one as its container binding.
        setContainedBinding(this.headerEntryBinding);
        this.titleText = (android.widget.TextView) bindings[4];
        this.titleText.setTag(null);
        this.footerEntryBinding = (de.zalriza.fundamentals.databinding.TimelineEntryIconBinding) bindings[14];
        setContainedBinding(this.footerEntryBinding);
        this.iconView = (android.widget.ImageView) bindings[8];
        this.iconView.setTag(null);
        this.dateText = (android.widget.TextView) bindings[9];
        this.dateText.setTag(null);
        this.subtitleText = (android.widget.TextView) bindings[6];
        this.subtitleText.setTag(null);
        this.detailText = (android.widget.TextView) bindings[5];
        this.detailText.setTag(null);
        this.topTextSection = (android.widget.RelativeLayout) bindings[3];
        this.topTextSection.setTag(null);
        this.bottomSection = (android.widget.RelativeLayout) bindings[7];
        this.bottomSection.setTag(null);
        this.statusText = (android.widget.TextView) bindings[1];
        this.statusText.setTag(null);
        this.topSection = (android.widget.LinearLayout) bindings[15];
        setRootTag(root);
        invalidateAll();
    }
    /**
     * Bit 0x1 means the entry reported a change and bit 0x2 a full invalidation; the constructor's
     * invalidateAll replaces this start value with 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem entry;

    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        // The nested bindings are invalidated as well, so a full rebind here also refreshes both
        // icon layouts.
        headerEntryBinding.invalidateAll();
        footerEntryBinding.invalidateAll();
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
        // Observes the new entry under local id 0, which onFieldChange maps to onChangeEntry.
        updateRegistration(0, this.entry);
        invalidateAll();
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending if this binding or either nested binding has bits set; e.g. a clean parent
            // with a dirty footer binding still returns true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (headerEntryBinding.hasPendingBindings()) {
            return true;
        }
        if (footerEntryBinding.hasPendingBindings()) {
            return true;
        }
        return false;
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
        int secondaryButtonVisibility = 0;
        java.lang.String entryDetailText = null;
        java.lang.String entrySubtitle = null;
        java.lang.String entryPrimaryButtonText = null;
        PrimaryClickListener entryPrimaryClickListener = null;
        java.lang.String entryTitle = null;
        de.zalriza.fundamentals.timeline.viewmodel.SectionStyle entryTopSectionStyle = null;
        int iconVisibility = 0;
        java.lang.String entryStatus = null;
        int entryIconResource = 0;
        int dateTextVisibility = 0;
        de.zalriza.fundamentals.timeline.viewmodel.SectionStyle entryBottomSectionStyle = null;
        boolean detailTextSingleLine = false;
        int primaryButtonVisibility = 0;
        boolean entryIsExpanded = false;
        boolean entryIsPrimaryButtonEnabled = false;
        float bottomSectionSize = 0.0f;
        SecondaryClickListener entrySecondaryClickListener = null;
        int descriptionContainerVisibility = 0;
        java.lang.String entrySecondaryButtonText = null;
        // The local copy keeps every getter call and view write in this pass on the same entry.
        de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem entry = this.entry;
        java.lang.String entryDateText;

        if ((dirtyFlags & 0x3L) != 0) {
            int entryDescriptionCount;
            boolean entryHasIcon;
            boolean entryHasSecondaryButton;
            boolean entryHasPrimaryButton;

                // Getters that need resources receive the root view's Context.
                if (entry != null) {
                    entryDescriptionCount = entry.getDescriptionCount();
                    entryDetailText = entry.getDescription(getRoot().getContext());
                    entrySubtitle = entry.getDisplayName(getRoot().getContext());
                    entryPrimaryButtonText = entry.getActionText(getRoot().getContext());
                    PrimaryClickListener primaryClickListener;
                    // One PrimaryClickListener is created on the first bind that has an entry and
                    // kept in primaryListener; later binds reuse it and only repoint it.
                    if (primaryListener == null) {
                        primaryClickListener = new PrimaryClickListener();
                        primaryListener = primaryClickListener;
                    } else {
                        primaryClickListener = primaryListener;
                    }
                    // Since entry is non-null here, withEntry returns the shared listener now
                    // pointing at this entry.
                    entryPrimaryClickListener = primaryClickListener.withEntry(entry);
                    entryTitle = entry.getTitle(getRoot().getContext());
                    entryTopSectionStyle = entry.getTopSectionStyle(getRoot().getContext());
                    entryStatus = entry.getStatus(getRoot().getContext());
                    entryIconResource = entry.getIconRes(getRoot().getContext());
                    entryHasIcon = entry.hasIcon();
                    entryBottomSectionStyle = entry.getBottomSectionStyle(getRoot().getContext());
                    entryIsExpanded = entry.isExpanded();
                    entryHasPrimaryButton = entry.hasPrimaryButton();
                    entryIsPrimaryButtonEnabled = entry.isPrimaryButtonEnabled();
                    SecondaryClickListener secondaryClickListener;
                    if (secondaryListener == null) {
                        secondaryClickListener = new SecondaryClickListener();
                        secondaryListener = secondaryClickListener;
                    } else {
                        secondaryClickListener = secondaryListener;
                    }
                    entrySecondaryClickListener = secondaryClickListener.withEntry(entry);
                    entrySecondaryButtonText = entry.getActionLabel(getRoot().getContext());
                    entryDateText = entry.getTimestamp(getRoot().getContext());
                    entryHasSecondaryButton = entry.hasSecondaryButton();
                } else {
                    // Without an entry every flag falls to false and the count to 0, so the icon,
                    // both buttons, the description container and the date all end up GONE; texts,
                    // styles and listeners keep their null defaults and are cleared when written.
                    entryHasSecondaryButton = false;
                    entryDateText = null;
                    entryHasPrimaryButton = false;
                    entryHasIcon = false;
                    entryDescriptionCount = 0;
                }
            if ((dirtyFlags & 0x3L) != 0) {
                if(entryHasIcon) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(entryIsExpanded) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(entryHasPrimaryButton) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(entryHasSecondaryButton) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }

                // A positive count shows the description container; e.g. 3 gives VISIBLE and 0
                // gives GONE.
                boolean hasDescriptions = entryDescriptionCount > 0;
                iconVisibility = entryHasIcon ? View.VISIBLE : View.GONE;
                // Collapsed cards show the detail text on one line, and expanded ones let it wrap.
                detailTextSingleLine = !entryIsExpanded;
                // Expanded picks the large image dimension and collapsed the medium one; the same
                // pixel value is later used for both the width and the height of the bottom
                // section.
                if (entryIsExpanded) {
                    bottomSectionSize = this.bottomSection.getResources().getDimension(de.zalriza.android.fritzappmedia.R.dimen.timeline_event_image_size_large);
                } else {
                    bottomSectionSize = this.bottomSection.getResources().getDimension(de.zalriza.android.fritzappmedia.R.dimen.timeline_event_image_size_medium);
                }
                primaryButtonVisibility = entryHasPrimaryButton ? View.VISIBLE : View.GONE;
                secondaryButtonVisibility = entryHasSecondaryButton ? View.VISIBLE : View.GONE;
            if ((dirtyFlags & 0x3L) != 0) {
                if(hasDescriptions) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
                // A null date counts as length 0, so both null and "" hide the date view, while
                // e.g. "abc" has length 3 and shows it.
                int dateTextLength = (entryDateText != null) ? entryDateText.length() : 0;
                descriptionContainerVisibility = hasDescriptions ? View.VISIBLE : View.GONE;
                boolean hasDateText = dateTextLength > 0;
            if ((dirtyFlags & 0x3L) != 0) {
                if(hasDateText) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
                dateTextVisibility = hasDateText ? View.VISIBLE : View.GONE;
        } else {
            // No view is written in this case, because the write block below tests the same mask.
            entryDateText = null;
        }
        // All view writes sit in one block under the same mask, so every view in this pass is set
        // from one set of values.
        if ((dirtyFlags & 0x3L) != 0) {

            this.primaryButton.setEnabled(entryIsPrimaryButtonEnabled);
            this.primaryButton.setOnClickListener(entryPrimaryClickListener);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.primaryButton, entryPrimaryButtonText);
            this.primaryButton.setVisibility(primaryButtonVisibility);
            this.secondaryButton.setOnClickListener(entrySecondaryClickListener);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.secondaryButton, entrySecondaryButtonText);
            this.secondaryButton.setVisibility(secondaryButtonVisibility);
            this.descriptionContainer.setVisibility(descriptionContainerVisibility);
            // The nested bindings only receive the entry here; their own bind runs at the end of
            // this method.
            this.headerEntryBinding.setEntry(entry);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, entryTitle);
            this.footerEntryBinding.setEntry(entry);
            this.iconView.setVisibility(iconVisibility);
            // Without an entry the resource id passed here is 0, and the icon view has already
            // been set to GONE.
            de.zalriza.fundamentals.imageloading.ViewBindingUtils.loadResourceImage(this.iconView, entryIconResource);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.dateText, entryDateText);
            this.dateText.setVisibility(dateTextVisibility);
            this.expandableCard.setExpanded(entryIsExpanded);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, entrySubtitle);
            this.detailText.setSingleLine(detailTextSingleLine);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.detailText, entryDetailText);
            de.zalriza.fundamentals.imageloading.ViewBindingUtils.applyStyle(this.topTextSection, entryTopSectionStyle);

            de.zalriza.fundamentals.views.IconView.setWidth(this.bottomSection, bottomSectionSize);
            de.zalriza.fundamentals.views.IconView.setHeight(this.bottomSection, bottomSectionSize);
            // Each section's style comes from the entry and is null without one.
            de.zalriza.fundamentals.imageloading.ViewBindingUtils.applyStyle(this.bottomSection, entryBottomSectionStyle);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.statusText, entryStatus);
        }
        // Runs the nested bindings after they got the entry above, so both bind against the new
        // item in this same pass.
        executeBindingsOn(headerEntryBinding);
        executeBindingsOn(footerEntryBinding);
    }
    /**
     * Forwards clicks on the primary button to the entry's onPrimaryClick; one instance per
     * binding is repointed by withEntry on each bind that has an entry.
     */
    public static class PrimaryClickListener implements android.view.View.OnClickListener{
        private de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem entry;
        public PrimaryClickListener withEntry(de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem entry) {
            this.entry = entry;
            // Returning null for a null entry lets the result go straight to setOnClickListener to
            // remove the listener.
            return (entry == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View view){
            this.entry.onPrimaryClick(view);
        }
    }
    /**
     * Forwards clicks on the secondary button to the entry's onSecondaryClick, with the same
     * one-instance reuse as the primary listener.
     */
    public static class SecondaryClickListener implements android.view.View.OnClickListener{
        private de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem entry;
        public SecondaryClickListener withEntry(de.zalriza.fundamentals.timeline.viewmodel.TimelineEventItem entry) {
            this.entry = entry;
            return (entry == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View view){
            this.entry.onSecondaryClick(view);
        }
    }
    /**
     * Both stay null until the first bind that has an entry, which creates them.
     */
    private PrimaryClickListener primaryListener;
    private SecondaryClickListener secondaryListener;
    /* flag mapping
        flag 0 (0x1L): entry
        flag 1 (0x2L): null
    flag mapping end*/
}
