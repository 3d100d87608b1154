/*
 * Binds a card with an image and a text to one FilterCardHandler, and the handler's only effect
 * here is the card's click listener. setVariable stores the handler and marks the binding fully
 * dirty. The library's rebind then runs executeBindings, which points a reused OnClickListenerImpl
 * at the handler and puts it on the card. The ImageView and TextView are looked up once and
 * exposed as fields but are never written by this class, and handler property changes cause no
 * rebind.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;

public class FilterCardImageThirdBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps the two child view ids to their slots in the array that mapBindings fills. The root
        // card takes slot 0, and 3 is the slot count passed in the constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.image_view, 1);
        sViewsWithIds.put(R.id.timeline_filter_card_text, 2);
    }
    // views
    @NonNull
    public final CardView cardView;
    @NonNull
    public final ImageView cardImage;
    @NonNull
    public final TextView cardText;
    // variables
    @Nullable
    private de.zalriza.fundamentals.timeline.viewmodel.FilterCardHandler item;
    // listeners
    private OnClickListenerImpl mItemOnClickAndroidViewViewOnClickListener;

    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x2 before
     * any pass runs. Bit 0x2 means rebind everything, and executeBindings tests 0x3, so bit 0x1
     * would count too.
     */
    private long dirtyFlags = -1L;
    public FilterCardImageThirdBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 says the binding observes no object fields, which is why onFieldChange returns
        // false.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.cardView = (CardView) bindings[0];
        this.cardView.setTag(null);
        this.cardImage = (ImageView) bindings[1];
        this.cardText = (TextView) bindings[2];
        // Links this binding to the root view after the card's own tag has been cleared.
        setRootTag(root);
        // Schedules a first pass so the card gets its listener, or a null one, even if setVariable
        // is never called.
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing, so earlier pending bits are dropped; this does no harm
                // because 0x2 alone passes every 0x3 check.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }
    /**
     * The binding's one variable goes under the id BindingIds.viewModel.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other id is refused with false so the caller knows the variable was not taken. A
        // null variable is accepted and removes the click listener on the next pass.
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        // The cast throws ClassCastException for an object of another type.
        this.item = (de.zalriza.fundamentals.timeline.viewmodel.FilterCardHandler) variable;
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
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags under the lock, so a setVariable that arrives mid-pass
            // sets fresh bits and schedules another pass instead of being wiped.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Reads the field once so the whole pass works on a single handler.
        de.zalriza.fundamentals.timeline.viewmodel.FilterCardHandler item = this.item;
        OnClickListenerImpl itemOnClickAndroidViewViewOnClickListener = null;

        if ((dirtyFlags & 0x3L) != 0) {

                if (item != null) {
                    // read item::onClick
                    if (mItemOnClickAndroidViewViewOnClickListener == null) {
                        mItemOnClickAndroidViewViewOnClickListener = new OnClickListenerImpl();
                    }
                    itemOnClickAndroidViewViewOnClickListener = mItemOnClickAndroidViewViewOnClickListener.setValue(item);
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // With a null item the local is still null here, so the card's listener is removed and
            // does not keep pointing at an old handler.
            this.cardView.setOnClickListener(itemOnClickAndroidViewViewOnClickListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private de.zalriza.fundamentals.timeline.viewmodel.FilterCardHandler value;
        public OnClickListenerImpl setValue(de.zalriza.fundamentals.timeline.viewmodel.FilterCardHandler value) {
            this.value = value;
            // Returning null for a null handler lets the caller hand the result straight to
            // setOnClickListener, which clears the listener.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClick(arg0);        }
    }
}
