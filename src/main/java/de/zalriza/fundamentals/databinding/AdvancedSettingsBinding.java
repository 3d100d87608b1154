/*
 * Connects an advanced-settings screen (one scroll view, one text input, three switches and three
 * clickable text views) to an AdvancedSettingsViewModel. The view model is the only observed
 * object. Its notifications set bits in dirtyFlags and request a rebind, and executeBindings later
 * clears the flags and writes only the views whose bits are set. User edits travel back through
 * four InverseBindingListener fields into the view model's setters. Clicks on three views arrive
 * at _internalCallbackOnClick with ids 1 to 3. Listeners are attached only on passes carrying the
 * 0x20 bit from invalidateAll, which includes the first one.
 */
package de.zalriza.fundamentals.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Implements the callback listener interface so the three click listeners made in the constructor
 * can route each click back into this binding with their numeric id.
 */
public class AdvancedSettingsBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
          
    /**
     * Two-way path for enableSwitch: a change of its checked state is pushed into
     * setExtDataSwitched. While no view model is bound, the change stays only in the view.
     */
    private android.databinding.InverseBindingListener enableListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean callbackArg_0 = enableSwitch.isChecked();
            // localize variables for thread safety
            de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel = AdvancedSettingsBinding.this.viewModel;

            if (viewModel != null) {
                viewModel.setExtDataSwitched(callbackArg_0);
            }
        }
    };
    /**
     * Each change of valueInput's text is read through the adapter as a String and stored with
     * setLogInput.
     */
    private android.databinding.InverseBindingListener inputListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            String callbackArg_0 = android.databinding.adapters.TextViewBindingAdapter.getTextString(valueInput);
            // localize variables for thread safety
            de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel = AdvancedSettingsBinding.this.viewModel;

            if (viewModel != null) {
                viewModel.setLogInput(callbackArg_0);
            }
        }
    };
    /**
     * flagSwitch writes setLoggingEnabled, the same property executeBindings reads back into this
     * switch under the 0x21 mask.
     */
    private android.databinding.InverseBindingListener flagListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean callbackArg_0 = flagSwitch.isChecked();
            // localize variables for thread safety
            de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel = AdvancedSettingsBinding.this.viewModel;

            if (viewModel != null) {
                viewModel.setLoggingEnabled(callbackArg_0);
            }
        }
    };
    /**
     * secondSwitch feeds setSupportDataSwitched. If the view model then notifies field id 16, bit
     * 0x2 re-applies the value to this switch.
     */
    private android.databinding.InverseBindingListener secondSwitchListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean callbackArg_0 = secondSwitch.isChecked();
            // localize variables for thread safety
            de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel = AdvancedSettingsBinding.this.viewModel;

            if (viewModel != null) {
                viewModel.setSupportDataSwitched(callbackArg_0);
            }
        }
    };
    // views
    @NonNull
    public final SwitchCompat enableSwitch;
    @NonNull
    public final TextView statusText;
    @NonNull
    private final ScrollView scrollContainer;
    @NonNull
    private final EditText valueInput;
    @NonNull
    private final SwitchCompat flagSwitch;
    @NonNull
    private final TextView flagLabel;
    @NonNull
    private final SwitchCompat secondSwitch;
    @NonNull
    private final TextView secondLabel;
    // variables
    @Nullable
    private de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel;
    // listeners
    @Nullable
    private final View.OnClickListener flagClickListener;
    @Nullable
    private final View.OnClickListener thirdClickListener;
    @Nullable
    private final View.OnClickListener secondClickListener;
    
    /**
     * Bit layout: 0x1 is a new view model or field id 0, 0x2 is field id 16, 0x4 is field id 4,
     * 0x8 is field id 11, 0x10 is field id 14, and 0x20 is full invalidation. The -1 start value
     * is overwritten by invalidateAll in the constructor.
     */
    private long dirtyFlags = -1L;
    
    public AdvancedSettingsBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 1 reserves one observed local field, index 0, which setVariable fills with the
        // view model through updateRegistration.
        super(bindingComponent, root, 1);
        // Collects the eight views by binding index, with the root scroll view at index 0; the
        // casts below depend on the layout keeping this order.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.enableSwitch = (SwitchCompat) bindings[5];
        this.enableSwitch.setTag(null);
        this.statusText = (TextView) bindings[6];
        this.statusText.setTag(null);
        this.scrollContainer = (ScrollView) bindings[0];
        this.scrollContainer.setTag(null);
        this.valueInput = (EditText) bindings[1];
        this.valueInput.setTag(null);
        this.flagSwitch = (SwitchCompat) bindings[2];
        this.flagSwitch.setTag(null);
        this.flagLabel = (TextView) bindings[3];
        this.flagLabel.setTag(null);
        this.secondSwitch = (SwitchCompat) bindings[4];
        this.secondSwitch.setTag(null);
        this.secondLabel = (TextView) bindings[7];
        this.secondLabel.setTag(null);
        setRootTag(root);
        // listeners
        flagClickListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        thirdClickListener = new android.databinding.generated.callback.OnClickListener(this, 3);
        secondClickListener = new android.databinding.generated.callback.OnClickListener(this, 2);
        // Sets only the 0x20 bit, so the first executeBindings reads every value and attaches all
        // listeners.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        // Moves the property-change subscription from any previous view model to this one, so its
        // notifications reach onFieldChange under index 0.
        updateRegistration(0, (de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel) variable);
        this.viewModel = (de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel) variable;
        synchronized (this) {
            // Only 0x1 is set, yet every value-reading mask in executeBindings includes 0x1, so a
            // new view model refreshes all bound views while the 0x20 listener block is skipped.
            dirtyFlags |= 0x1L;
        }
        requestRebind();
        return true;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, dropping pending partial bits. 0x20 alone suffices because
            // every mask in executeBindings includes it.
            dirtyFlags = 0x20L;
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
    protected boolean onFieldChange(int localFieldId, Object obj, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel) obj, fieldId);
        }
        return false;
    }
    /**
     * Maps a view-model field id to one dirty bit and returns true so a rebind follows. Unknown
     * ids return false and leave the views untouched. Field id 0, which the data binding library
     * uses when all properties change, shares the bit of a new view model.
     */
    private boolean onChangeViewModel(de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 4) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 11) {
            synchronized(this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags in one locked step, so bits set while this pass writes views
        // wait for the next pass instead of being lost.
        long BIT_REFERENCE_dirtyFlags = 0;
        synchronized (this) {
            BIT_REFERENCE_dirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        boolean loggingEnabled = false;
        boolean secondSwitchChecked = false;
        boolean enableSwitchChecked = false;
        boolean enableSwitchVisible = false;
        String logInput = null;
        // Read once into a local so every branch below uses the same view model even if
        // setVariable replaces it mid-pass.
        de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel = this.viewModel;
        boolean statusTextVisible = false;

        if ((BIT_REFERENCE_dirtyFlags & 0x3fL) != 0) {

            // loggingEnabled and logInput have no bit of their own, so they are re-read only for a
            // new view model, field id 0 or full invalidation. A field id 4 notification sets 0x4,
            // and 0x4 & 0x21 is 0, so both stay unread.
            if ((BIT_REFERENCE_dirtyFlags & 0x21L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.loggingEnabled
                        loggingEnabled = viewModel.isLoggingEnabled();
                        // read viewModel.logInput
                        logInput = viewModel.getLogInput();
                    }
            }
            if ((BIT_REFERENCE_dirtyFlags & 0x23L) != 0) {

                    if (viewModel != null) {
                        secondSwitchChecked = viewModel.getSupportDataSwitched();
                    }
            }
            // Field id 4 alone refreshes only this value: 0x4 & 0x25 = 0x4, while 0x4 & 0x23, 0x29
            // and 0x31 are all 0. Each write below reuses the mask of its read, and a null view
            // model yields the defaults false and null.
            if ((BIT_REFERENCE_dirtyFlags & 0x25L) != 0) {

                    if (viewModel != null) {
                        enableSwitchChecked = viewModel.getExtDataSwitched();
                    }
            }
            if ((BIT_REFERENCE_dirtyFlags & 0x29L) != 0) {

                    if (viewModel != null) {
                        enableSwitchVisible = viewModel.getSendExtDataVisibility();
                    }
            }
            if ((BIT_REFERENCE_dirtyFlags & 0x31L) != 0) {

                    if (viewModel != null) {
                        statusTextVisible = viewModel.getShowAppDataVisibility();
                    }
            }
        }
        if ((BIT_REFERENCE_dirtyFlags & 0x25L) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.enableSwitch, enableSwitchChecked);
        }
        if ((BIT_REFERENCE_dirtyFlags & 0x29L) != 0) {
            this.enableSwitch.setVisibility(de.zalriza.fundamentals.viewmodel.VisibilityHelper.toVisibility(enableSwitchVisible));
        }
        // The listener fields never change, so attaching them under 0x20 once is enough. The plain
        // OnCheckedChangeListener slot is null, so the switches report only through the inverse
        // listeners.
        if ((BIT_REFERENCE_dirtyFlags & 0x20L) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.enableSwitch, (CompoundButton.OnCheckedChangeListener) null, enableListener);
            this.statusText.setOnClickListener(secondClickListener);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.valueInput, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, inputListener);
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.flagSwitch, (CompoundButton.OnCheckedChangeListener) null, flagListener);
            this.flagLabel.setOnClickListener(flagClickListener);
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.secondSwitch, (CompoundButton.OnCheckedChangeListener) null, secondSwitchListener);
            this.secondLabel.setOnClickListener(thirdClickListener);
        }
        if ((BIT_REFERENCE_dirtyFlags & 0x31L) != 0) {
            this.statusText.setVisibility(de.zalriza.fundamentals.viewmodel.VisibilityHelper.toVisibility(statusTextVisible));
        }
        if ((BIT_REFERENCE_dirtyFlags & 0x21L) != 0) {
            // The adapter's setText skips the write when the contents already match, so echoing
            // back a value the user just typed does not reset the input.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.valueInput, logInput);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.flagSwitch, loggingEnabled);
        }
        if ((BIT_REFERENCE_dirtyFlags & 0x23L) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.secondSwitch, secondSwitchChecked);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // Dispatches by the id given to each click listener in the constructor. Any other id does
        // nothing, and a click with no bound view model is ignored.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                boolean viewModelJavaLangObjectNull = false;
                de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel = this.viewModel;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onClickShowLog();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                boolean viewModelJavaLangObjectNull = false;
                de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel = this.viewModel;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.enableFeedbackSummary();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                boolean viewModelJavaLangObjectNull = false;
                de.zalriza.fundamentals.viewmodel.AdvancedSettingsViewModel viewModel = this.viewModel;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.enableAppData();
                }
                break;
            }
            default:
                break;
        }
    }

}
