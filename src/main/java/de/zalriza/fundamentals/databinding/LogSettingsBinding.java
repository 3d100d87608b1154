/*
 * Binds a log settings screen (a title, a text input and one switch) to an observed
 * LogSettingsViewModel in both directions. View-model notifications set bits in dirtyFlags, and
 * executeBindings later writes only the views whose bits are set. Edits in the input and switch
 * flow back through two InverseBindingListener fields into setLogInput and setLoggingEnabled. A
 * tap on the title reaches _internalCallbackOnClick and calls onClickShowLog. Listeners are
 * attached only on passes carrying the 0x8 bit from invalidateAll, which includes the first.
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

public class LogSettingsBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
          
    /**
     * Each text change pulls the input's text as a String into the view model; while none is
     * bound, the change is dropped.
     */
    private android.databinding.InverseBindingListener inputListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            String callbackArg_0 = android.databinding.adapters.TextViewBindingAdapter.getTextString(inputField);
            // localize variables for thread safety
            de.zalriza.fundamentals.viewmodel.LogSettingsViewModel viewModel = LogSettingsBinding.this.viewModel;

            if (viewModel != null) {
                viewModel.setLogInput(callbackArg_0);
            }
        }
    };
    /**
     * Mirrors the switch's checked state into setLoggingEnabled.
     */
    private android.databinding.InverseBindingListener switchListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean callbackArg_0 = logSwitch.isChecked();
            // localize variables for thread safety
            de.zalriza.fundamentals.viewmodel.LogSettingsViewModel viewModel = LogSettingsBinding.this.viewModel;

            if (viewModel != null) {
                viewModel.setLoggingEnabled(callbackArg_0);
            }
        }
    };
    // views
    @NonNull
    public final TextView logTitle;
    @NonNull
    private final ScrollView scrollView;
    @NonNull
    private final EditText inputField;
    @NonNull
    private final SwitchCompat logSwitch;
    // variables
    @Nullable
    private de.zalriza.fundamentals.viewmodel.LogSettingsViewModel viewModel;
    // listeners
    @Nullable
    private final View.OnClickListener showLogListener;
    
    /**
     * 0x1 is a new view model or field id 0, 0x2 is field id 5, 0x4 is field id 12, and 0x8 is
     * full invalidation. The -1 start value is replaced by invalidateAll in the constructor.
     */
    private long dirtyFlags = -1L;
    
    public LogSettingsBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // Gathers the four views by binding index, with the root scroll view at index 0.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.logTitle = (TextView) bindings[3];
        this.logTitle.setTag(null);
        this.scrollView = (ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.inputField = (EditText) bindings[1];
        this.inputField.setTag(null);
        this.logSwitch = (SwitchCompat) bindings[2];
        this.logSwitch.setTag(null);
        setRootTag(root);
        // listeners
        showLogListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        setViewModel((de.zalriza.fundamentals.viewmodel.LogSettingsViewModel) variable);
        return true;
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x8L;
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
    public void setViewModel(@Nullable de.zalriza.fundamentals.viewmodel.LogSettingsViewModel viewModel) {
        // Re-targets the property-change subscription to the new view model before the field is
        // replaced.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object obj, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((de.zalriza.fundamentals.viewmodel.LogSettingsViewModel) obj, fieldId);
        }
        return false;
    }
    /**
     * Field ids 5 and 12 each own one bit, so a change to the text or the switch refreshes only
     * that view. Other ids return false and change nothing.
     */
    private boolean onChangeViewModel(de.zalriza.fundamentals.viewmodel.LogSettingsViewModel viewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 5) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are read and cleared in one locked step, so bits set while views are being written
        // wait for the next pass.
        long BIT_REFERENCE_dirtyFlags = 0;
        synchronized (this) {
            BIT_REFERENCE_dirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        boolean loggingEnabled = false;
        String logInput = null;
        de.zalriza.fundamentals.viewmodel.LogSettingsViewModel viewModel = this.viewModel;

        if ((BIT_REFERENCE_dirtyFlags & 0xfL) != 0) {

            // 0xd is 0x8|0x4|0x1: the switch state is read after field id 12, a new view model or
            // full invalidation.
            if ((BIT_REFERENCE_dirtyFlags & 0xdL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.loggingEnabled
                        loggingEnabled = viewModel.isLoggingEnabled();
                    }
            }
            // 0xb is 0x8|0x2|0x1. A field id 5 notification sets 0x2. Since 0x2 & 0xb = 0x2, the
            // text is re-read; since 0x2 & 0xd = 0, the switch is left alone.
            if ((BIT_REFERENCE_dirtyFlags & 0xbL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.logInput
                        logInput = viewModel.getLogInput();
                    }
            }
        }
        if ((BIT_REFERENCE_dirtyFlags & 0x8L) != 0) {
            this.logTitle.setOnClickListener(showLogListener);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.inputField, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, inputListener);
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.logSwitch, (CompoundButton.OnCheckedChangeListener) null, switchListener);
        }
        if ((BIT_REFERENCE_dirtyFlags & 0xbL) != 0) {
            // The adapter's setText skips the write when the contents match, so a value just typed
            // and echoed back does not reset the input.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.inputField, logInput);
        }
        if ((BIT_REFERENCE_dirtyFlags & 0xdL) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.logSwitch, loggingEnabled);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        boolean viewModelJavaLangObjectNull = false;
        de.zalriza.fundamentals.viewmodel.LogSettingsViewModel viewModel = this.viewModel;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        // Clicks while no view model is bound are ignored.
        if (viewModelJavaLangObjectNull) {
            viewModel.onClickShowLog();
        }
    }
}
