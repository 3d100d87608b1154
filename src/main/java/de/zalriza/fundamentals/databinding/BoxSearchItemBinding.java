/*
 * Binds one search result card to a BoxItemModel, writing the model's status text and color,
 * warning highlight, product name, address and an icon and label built by the model into the
 * card's views. No fields are observed, so updates come only from setVariable (bit 0x1) or
 * invalidateAll (bit 0x2). executeBindings reads the model once per pass and writes every value
 * together.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.imageloading.ViewBindingUtils;
import de.zalriza.fundamentals.boxsearch.ui.BoxItemModel;
import de.zalriza.fundamentals.timeline.viewmodel.ActionInfo;
import de.zalriza.fundamentals.views.IconView;

public class BoxSearchItemBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slots 5 and 6 are the two icons found by id. The other five slots are the views whose
        // tags the constructor clears.
        sViewsWithIds.put(R.id.box_search_list_item_box_icon2, 5);
        sViewsWithIds.put(R.id.box_search_list_item_box_icon3, 6);
    }

    @NonNull
    public final RelativeLayout container;
    @NonNull
    public final IconView boxIcon2;
    @NonNull
    public final ImageView boxIcon3;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final TextView detailText;
    @NonNull
    private final CardView cardView;
    private long dirtyFlags = -1;
    @Nullable
    private BoxItemModel viewModel;

    public BoxSearchItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Zero observable slots, which is why onFieldChange never has anything to handle.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.container = (RelativeLayout) bindings[1];
        this.container.setTag(null);
        this.boxIcon2 = (IconView) bindings[5];
        this.boxIcon3 = (ImageView) bindings[6];
        this.titleText = (TextView) bindings[4];
        this.titleText.setTag(null);
        this.subtitleText = (TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.detailText = (TextView) bindings[2];
        this.detailText.setTag(null);
        this.cardView = (CardView) bindings[0];
        this.cardView.setTag(null);
        setRootTag(root);
        // Sets bit 0x2 so the first pass fills every view.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        this.viewModel = (BoxItemModel) variable;
        synchronized (this) {
            // Together with invalidateAll's 0x2 this forms the 0x3 mask that gates every read and
            // write.
            dirtyFlags |= 0x1L;
        }
        requestRebind();
        return true;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, because 0x2 alone already satisfies the 0x3 mask.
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is registered for observation, so a changed model is shown only after another
        // setVariable or invalidateAll.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlagsLocal = 0;
        synchronized (this) {
            // Takes and clears the bits under the lock, so a setVariable call during this pass
            // triggers a later pass.
            dirtyFlagsLocal = dirtyFlags;
            dirtyFlags = 0;
        }
        BoxItemModel model = viewModel;
        int titleColor;
        ActionInfo actionInfo;
        boolean warning;
        String productName;
        String detailTextString;
        String titleTextString;
        // Values come from the model only when a bit is set and the model is non-null. A null
        // model yields null texts, no highlight, a null actionInfo and color 0, which as an ARGB
        // int is fully transparent.
        if ((dirtyFlagsLocal & 0x3L) != 0 && model != null) {
            titleColor = model.getStatusColor(getRoot().getContext());
            actionInfo = model.buildStatusLabel(getRoot().getContext());
            warning = model.hasWarning();
            productName = model.getProductName();
            detailTextString = model.getAddress();
            titleTextString = model.getStatusText(getRoot().getContext());
        } else {
            titleTextString = null;
            detailTextString = null;
            productName = null;
            warning = false;
            actionInfo = null;
            titleColor = 0;
        }
        // Writes run whenever a bit is set, even with a null model. Setting null therefore clears
        // the card's texts instead of leaving the previous item's.
        if ((dirtyFlagsLocal & 0x3L) != 0) {
            // The container gets its icon and image from actionInfo through ViewBindingUtils, and
            // a null actionInfo is passed on as is.
            ViewBindingUtils.bindIconAndImage(this.container, actionInfo);
            TextViewBindingAdapter.setText(this.titleText, titleTextString);
            this.titleText.setTextColor(titleColor);
            // The model's hasWarning result switches highlighting of the title on or off.
            ViewBindingUtils.setHighlighted(this.titleText, warning);
            TextViewBindingAdapter.setText(this.subtitleText, productName);
            TextViewBindingAdapter.setText(this.detailText, detailTextString);
        }
    }

}
