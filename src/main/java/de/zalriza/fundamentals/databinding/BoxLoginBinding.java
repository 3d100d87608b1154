/*
 * Binds a login screen layout to a BoxLoginViewModel. Ten LiveData values drive texts,
 * visibilities, enabled states and input errors, and two inverse listeners write edits in the user
 * name and password fields back into the view model. All state sits in one dirtyFlags bit set:
 * bits 0x1 to 0x200 mark which observed slot 0 to 9 changed, 0x400 marks a new view model, and
 * 0x800 marks a full invalidation. setVariable, invalidateAll and onFieldChange only set bits and
 * request a rebind. executeBindings later takes and clears the bits, recomputes only the values
 * whose masks match, and writes them to the views.
 */
package de.zalriza.fundamentals.databinding;

import android.arch.lifecycle.MutableLiveData;
import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.constraint.Guideline;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.boxsearch.api.enums.LoginType;
import de.zalriza.fundamentals.boxsearch.ui.BoxLoginViewModel;
import de.zalriza.fundamentals.views.IconView;

public class BoxLoginBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slots 15 to 24 are found by resource id. Slots 0 to 14 are exactly the views whose tags
        // the constructor clears.
        sViewsWithIds.put(R.id.box_login_description, 15);
        sViewsWithIds.put(R.id.guidelineLeft, 16);
        sViewsWithIds.put(R.id.box_image, 17);
        sViewsWithIds.put(R.id.box_login_user_image, 18);
        sViewsWithIds.put(R.id.box_login_connected_with, 19);
        sViewsWithIds.put(R.id.box_login_password_image, 20);
        sViewsWithIds.put(R.id.guidelineRight, 21);
        sViewsWithIds.put(R.id.box_login_footer, 22);
        sViewsWithIds.put(R.id.box_search_divider, 23);
        sViewsWithIds.put(R.id.guidelineLeftFooter, 24);
    }

    @NonNull
    public final IconView boxImage;
    @NonNull
    public final Button searchButton;
    @NonNull
    public final Button loginButton;
    @NonNull
    public final ImageView loginIcon;
    @NonNull
    public final TextView connectedWithText;
    @NonNull
    public final TextView descriptionText;
    @NonNull
    public final TextView boxNameText;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final ConstraintLayout footerLayout;
    @NonNull
    public final ProgressBar loadingBar;
    @NonNull
    public final TextView hintText;
    @NonNull
    public final ImageView passwordImage;
    @NonNull
    public final TextInputEditText userNameInput;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final Group contentGroup;
    @NonNull
    public final ImageView userImage;
    @NonNull
    public final TextInputEditText passwordInput;
    @NonNull
    public final View searchDivider;
    @NonNull
    public final Guideline guidelineLeft;
    @NonNull
    public final Guideline guidelineLeftFooter;
    @NonNull
    public final Guideline guidelineRight;
    @NonNull
    public final Group passwordGroup;
    @NonNull
    public final TextInputLayout userNameLayout;
    @NonNull
    public final TextInputLayout passwordLayout;
    /**
     * Both handlers are created lazily on the first bind that has a view model and are reused
     * afterwards; later binds only swap their view model reference.
     */
    private LoginClickHandler loginHandler;
    private SearchClickHandler searchHandler;
    /**
     * Inverse path for the user name field: each text change copies the field's current text into
     * getUserName().
     */
    private InverseBindingListener userNameListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String userNameInputTextString = TextViewBindingAdapter.getTextString(userNameInput);
            // Reads the viewModel field at change time, so the listener follows view model swaps
            // without being attached again.
            BoxLoginViewModel viewModelCasted2 = viewModel;
            // With no view model or a null LiveData the edit is dropped silently.
            int viewModelJavaLangObjectNull = (viewModelCasted2) != null ? 1 : 0;
            if (viewModelJavaLangObjectNull != 0) {
                MutableLiveData<CharSequence> userNameLiveDataGet = viewModelCasted2.getUserName();

                viewModelJavaLangObjectNull = (userNameLiveDataGet) != null ? 1 : 0;
                if (viewModelJavaLangObjectNull != 0) {
                    // When getUserName() returns the object observed under slot 7, this write sets
                    // bit 0x80 and schedules a rebind of the field's text.
                    userNameLiveDataGet.setValue(userNameInputTextString);
                }
            }
        }
    };
    /**
     * Same inverse path for the password field, writing into getPassword(). That LiveData is
     * observed under slot 0, so a write marks bit 0x1.
     */
    private InverseBindingListener passwordListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String passwordInputTextString = TextViewBindingAdapter.getTextString(passwordInput);
            BoxLoginViewModel viewModelCasted2 = viewModel;
            int viewModelJavaLangObjectNull = (viewModelCasted2) != null ? 1 : 0;
            if (viewModelJavaLangObjectNull != 0) {
                MutableLiveData<String> passwordLiveDataGet = viewModelCasted2.getPassword();

                viewModelJavaLangObjectNull = (passwordLiveDataGet) != null ? 1 : 0;
                if (viewModelJavaLangObjectNull != 0) {
                    passwordLiveDataGet.setValue(passwordInputTextString);
                }
            }
        }
    };
    /**
     * Starts with every bit set. The constructor's invalidateAll call then replaces this with
     * 0x800.
     */
    private long dirtyFlags = -1;
    @Nullable
    private BoxLoginViewModel viewModel;

    public BoxLoginBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 10 is the number of observable slots, matching local ids 0 to 9 in onFieldChange and
        // executeBindings.
        super(bindingComponent, root, 10);
        // Collects the layout's 25 views into an array indexed by binding slot, and the fields
        // below take their views from it by index.
        final Object[] bindings = mapBindings(bindingComponent, root, 25, sIncludes, sViewsWithIds);
        this.boxImage = (IconView) bindings[17];
        this.searchButton = (Button) bindings[8];
        this.searchButton.setTag(null);
        this.loginButton = (Button) bindings[11];
        this.loginButton.setTag(null);
        this.loginIcon = (ImageView) bindings[12];
        this.loginIcon.setTag(null);
        this.connectedWithText = (TextView) bindings[19];
        this.descriptionText = (TextView) bindings[15];
        this.boxNameText = (TextView) bindings[5];
        this.boxNameText.setTag(null);
        this.statusText = (TextView) bindings[14];
        this.statusText.setTag(null);
        this.footerLayout = (ConstraintLayout) bindings[22];
        this.loadingBar = (ProgressBar) bindings[13];
        this.loadingBar.setTag(null);
        this.hintText = (TextView) bindings[10];
        this.hintText.setTag(null);
        this.passwordImage = (ImageView) bindings[20];
        this.userNameInput = (TextInputEditText) bindings[7];
        this.userNameInput.setTag(null);
        this.progressBar = (ProgressBar) bindings[9];
        this.progressBar.setTag(null);
        // Slot 0 is the root view passed in.
        this.scrollView = (ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.contentGroup = (Group) bindings[2];
        this.contentGroup.setTag(null);
        this.userImage = (ImageView) bindings[18];
        this.passwordInput = (TextInputEditText) bindings[4];
        this.passwordInput.setTag(null);
        this.searchDivider = (View) bindings[23];
        this.guidelineLeft = (Guideline) bindings[16];
        this.guidelineLeftFooter = (Guideline) bindings[24];
        this.guidelineRight = (Guideline) bindings[21];
        this.passwordGroup = (Group) bindings[1];
        this.passwordGroup.setTag(null);
        this.userNameLayout = (TextInputLayout) bindings[6];
        this.userNameLayout.setTag(null);
        this.passwordLayout = (TextInputLayout) bindings[3];
        this.passwordLayout.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings pass fills every view and attaches
        // the text watchers, which only bit 0x800 triggers.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any id other than BindingIds.viewModel returns false and leaves all state unchanged.
        if (variableId != de.zalriza.fundamentals.BindingIds.viewModel) {
            return false;
        }
        // A value of another type throws ClassCastException. Null is accepted, and the next pass
        // then clears the click handlers and the non-observed texts.
        this.viewModel = (BoxLoginViewModel) variable;
        synchronized (this) {
            // 0x400 is part of every update mask but not of the watcher check, which only tests
            // 0x800. A new view model therefore refreshes all values and registrations without
            // attaching the text watchers again.
            dirtyFlags |= 0x400L;
        }
        requestRebind();
        return true;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns instead of ORing, because 0x800 alone is part of every mask and any older
            // bits would add nothing.
            dirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, whether from a model swap, an invalidation or a LiveData change, counts
            // as pending.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration. Each case sets bit 1 <<
        // localFieldId (slot 4 sets 0x10, slot 9 sets 0x200), so the slot alone decides which
        // views refresh. An unknown slot returns false.
        switch(localFieldId) {
            case 0 :
                return onUserNameChanged((MutableLiveData<String>) object, fieldId);
            case 1 :
                return onContentVisibleChanged((MutableLiveData<Boolean>) object, fieldId);
            case 2 :
                return onPasswordValidChanged((MutableLiveData<Boolean>) object, fieldId);
            case 3 :
                return onUserNameValidChanged((MutableLiveData<Boolean>) object, fieldId);
            case 4 :
                return onStatusChanged((MutableLiveData<LoginType>) object, fieldId);
            case 5 :
                return onLoadingChanged((MutableLiveData<Boolean>) object, fieldId);
            case 6 :
                return onSendEnabledChanged((MutableLiveData<Boolean>) object, fieldId);
            case 7 :
                return onHintChanged((MutableLiveData<CharSequence>) object, fieldId);
            case 8 :
                return onProgressChanged((MutableLiveData<Boolean>) object, fieldId);
            case 9 :
                return onPasswordGroupChanged((MutableLiveData<Boolean>) object, fieldId);
        }
        return false;
    }

    private boolean onUserNameChanged(MutableLiveData<String> LiveData, int fieldId) {
        // Only fieldId 0 (BindingIds._all, the whole value) marks the bit. Any other fieldId is
        // reported as not handled, and every handler below follows the same rule.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onContentVisibleChanged(MutableLiveData<Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onPasswordValidChanged(MutableLiveData<Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onUserNameValidChanged(MutableLiveData<Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onStatusChanged(MutableLiveData<LoginType> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onLoadingChanged(MutableLiveData<Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    private boolean onSendEnabledChanged(MutableLiveData<Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    private boolean onHintChanged(MutableLiveData<CharSequence> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    private boolean onProgressChanged(MutableLiveData<Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    private boolean onPasswordGroupChanged(MutableLiveData<Boolean> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlagsLocal = 0;
        // Takes and clears the bits under the lock. A change that arrives during this pass sets
        // fresh bits for a later pass instead of being lost.
        synchronized (this) {
            dirtyFlagsLocal = dirtyFlags;
            dirtyFlags = 0;
        }
        boolean passwordError = false;
        MutableLiveData<String> passwordLiveData = null;
        LoginClickHandler loginClickHandler = null;
        String searchButtonText = null;
        boolean userNameError = false;
        String passwordText = null;
        int contentGroupVisibility = 0;
        SearchClickHandler searchClickHandler = null;
        String boxName = null;
        String hintTextString = null;
        LoginType loginStatus = null;
        int statusTextVisibility = 0;
        int loadingBarVisibility = 0;
        CharSequence userNameText = null;
        int progressBarVisibility = 0;
        boolean inputEnabled = false;
        int passwordGroupVisibility = 0;
        BoxLoginViewModel viewModelCasted2 = viewModel;
        // 0xfff covers all twelve input bits. Reads are skipped when no bit is set, so the locals
        // keep their defaults of null, false and 0.
        if ((dirtyFlagsLocal & 0xfffL) != 0) {
            // Each mask is 0xc00 plus one slot bit, so a block reruns on invalidation, on a new
            // view model, or when its own LiveData changed. For example, 0xc01 recomputes the
            // password text for slot 0.
            if ((dirtyFlagsLocal & 0xc01L) != 0) {
                if (viewModelCasted2 != null) {
                    passwordLiveData = viewModelCasted2.getPassword();
                }
                // Registering under slot 0 replaces whatever slot 0 observed before. With no view
                // model it registers null, so changes then reach bit 0x1 only from the new source.
                updateLiveDataRegistration(0, passwordLiveData);
                if (passwordLiveData != null) {
                    passwordText = passwordLiveData.getValue();
                }
            }
            if ((dirtyFlagsLocal & 0xc02L) != 0) {
                MutableLiveData<Boolean> contentVisibleLiveData = null;
                if (viewModelCasted2 != null) {
                    contentVisibleLiveData = viewModelCasted2.getHintVisible();
                }
                updateLiveDataRegistration(1, contentVisibleLiveData);
                // safeUnbox turns a missing LiveData or a null value into false, so the content
                // group stays GONE until getHintVisible holds true.
                boolean contentVisible = safeUnbox(contentVisibleLiveData != null ? contentVisibleLiveData.getValue() : null);
                if ((dirtyFlagsLocal & 0xc02L) != 0) {
                    if (contentVisible) {
                        dirtyFlagsLocal |= 0x8000L;
                    } else {
                        dirtyFlagsLocal |= 0x4000L;
                    }
                }
                contentGroupVisibility = contentVisible ? View.VISIBLE : View.GONE;
            }
            // Values that are not observed are recomputed only on 0xc00 and only with a view
            // model. Otherwise the handlers and texts stay null, and the apply step below then
            // clears them.
            if ((dirtyFlagsLocal & 0xc00L) != 0 && viewModelCasted2 != null) {
                if (loginHandler == null) {
                    loginHandler = new LoginClickHandler();
                }
                // Returns the same handler instance, now pointing at this view model.
                loginClickHandler = loginHandler.withViewModel(viewModelCasted2);
                // The root view's Context is needed for these string lookups.
                searchButtonText = viewModelCasted2.getLoginButtonText(getRoot().getContext());
                if (searchHandler == null) {
                    searchHandler = new SearchClickHandler();
                }
                searchClickHandler = searchHandler.withViewModel(viewModelCasted2);
                boxName = viewModelCasted2.getBoxName();
                hintTextString = viewModelCasted2.getOtherBoxesHint(getRoot().getContext());
            }
            if ((dirtyFlagsLocal & 0xc04L) != 0) {
                MutableLiveData<Boolean> passwordErrorLiveData = null;
                if (viewModelCasted2 != null) {
                    passwordErrorLiveData = viewModelCasted2.getPasswordError();
                }
                updateLiveDataRegistration(2, passwordErrorLiveData);
                passwordError = safeUnbox(passwordErrorLiveData != null ? passwordErrorLiveData.getValue() : null);
            }
            if ((dirtyFlagsLocal & 0xc08L) != 0) {
                MutableLiveData<Boolean> userNameErrorLiveData = null;
                if (viewModelCasted2 != null) {
                    userNameErrorLiveData = viewModelCasted2.getUserNameError();
                }
                updateLiveDataRegistration(3, userNameErrorLiveData);
                userNameError = safeUnbox(userNameErrorLiveData != null ? userNameErrorLiveData.getValue() : null);
            }
            if ((dirtyFlagsLocal & 0xc10L) != 0) {
                MutableLiveData<LoginType> loginStatusLiveData = null;
                if (viewModelCasted2 != null) {
                    // getLoginType feeds only the status text's message. Its visibility comes
                    // separately from slot 5.
                    loginStatusLiveData = viewModelCasted2.getLoginType();
                }
                updateLiveDataRegistration(4, loginStatusLiveData);
                if (loginStatusLiveData != null) {
                    loginStatus = loginStatusLiveData.getValue();
                }
            }
            if ((dirtyFlagsLocal & 0xc20L) != 0) {
                MutableLiveData<Boolean> statusVisibleLiveData = null;
                if (viewModelCasted2 != null) {
                    // getShowLoginError drives only statusText visibility: true gives VISIBLE,
                    // false or null gives GONE.
                    statusVisibleLiveData = viewModelCasted2.getShowLoginError();
                }
                updateLiveDataRegistration(5, statusVisibleLiveData);
                boolean statusVisible = safeUnbox(statusVisibleLiveData != null ? statusVisibleLiveData.getValue() : null);
                if ((dirtyFlagsLocal & 0xc20L) != 0) {
                    if (statusVisible) {
                        dirtyFlagsLocal |= 0x2000L;
                    } else {
                        dirtyFlagsLocal |= 0x1000L;
                    }
                }
                statusTextVisibility = statusVisible ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlagsLocal & 0xc40L) != 0) {
                MutableLiveData<Boolean> loadingLiveData = null;
                if (viewModelCasted2 != null) {
                    // getBusy is read here for loadingBar and read again under slot 8 for the
                    // progress bar and input enabling. A change seen through slot 6 sets 0x40, and
                    // one seen through slot 8 sets 0x100.
                    loadingLiveData = viewModelCasted2.getBusy();
                }
                updateLiveDataRegistration(6, loadingLiveData);
                boolean loading = safeUnbox(loadingLiveData != null ? loadingLiveData.getValue() : null);
                if ((dirtyFlagsLocal & 0xc40L) != 0) {
                    if (loading) {
                        dirtyFlagsLocal |= 0x800000L;
                    } else {
                        dirtyFlagsLocal |= 0x400000L;
                    }
                }
                loadingBarVisibility = loading ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlagsLocal & 0xc80L) != 0) {
                MutableLiveData<CharSequence> userNameLiveData = null;
                if (viewModelCasted2 != null) {
                    userNameLiveData = viewModelCasted2.getUserName();
                }
                updateLiveDataRegistration(7, userNameLiveData);
                if (userNameLiveData != null) {
                    userNameText = userNameLiveData.getValue();
                }
            }
            if ((dirtyFlagsLocal & 0xd00L) != 0) {
                MutableLiveData<Boolean> progressLiveData = null;
                if (viewModelCasted2 != null) {
                    progressLiveData = viewModelCasted2.getBusy();
                }
                updateLiveDataRegistration(8, progressLiveData);
                // Example: with no view model, inProgress is false, so the progress bar is GONE
                // and the search button and both inputs are enabled.
                boolean inProgress = safeUnbox(progressLiveData != null ? progressLiveData.getValue() : null);
                if ((dirtyFlagsLocal & 0xd00L) != 0) {
                    if (inProgress) {
                        dirtyFlagsLocal |= 0x20000L;
                        dirtyFlagsLocal |= 0x80000L;
                    } else {
                        dirtyFlagsLocal |= 0x10000L;
                        dirtyFlagsLocal |= 0x40000L;
                    }
                }
                progressBarVisibility = inProgress ? View.VISIBLE : View.GONE;
                // The search button and both input fields are disabled while busy.
                inputEnabled = !inProgress;
            }
            if ((dirtyFlagsLocal & 0xe00L) != 0) {
                MutableLiveData<Boolean> passwordGroupLiveData = null;
                if (viewModelCasted2 != null) {
                    passwordGroupLiveData = viewModelCasted2.getUserNameRequired();
                }
                updateLiveDataRegistration(9, passwordGroupLiveData);
                boolean passwordGroupVisible = safeUnbox(passwordGroupLiveData != null ? passwordGroupLiveData.getValue() : null);
                // Unlike the other groups this uses INVISIBLE, so the password group keeps its
                // layout space when hidden.
                passwordGroupVisibility = passwordGroupVisible ? View.VISIBLE : View.INVISIBLE;
                if ((dirtyFlagsLocal & 0xe00L) != 0) {
                    if (passwordGroupVisible) {
                        dirtyFlagsLocal |= 0x200000L;
                    } else {
                        dirtyFlagsLocal |= 0x100000L;
                    }
                }
            }
        }
        // The apply step uses the same masks as the compute step, so each view is written only
        // when its value was just recomputed.
        if ((dirtyFlagsLocal & 0xd00L) != 0) {
            this.searchButton.setEnabled(inputEnabled);
            this.userNameInput.setEnabled(inputEnabled);
            this.progressBar.setVisibility(progressBarVisibility);
            this.passwordInput.setEnabled(inputEnabled);
        }
        if ((dirtyFlagsLocal & 0xc00L) != 0) {
            // With no view model both listeners are null, which removes click handling. The login
            // button and login icon share one handler.
            this.searchButton.setOnClickListener(searchClickHandler);
            TextViewBindingAdapter.setText(this.searchButton, searchButtonText);
            this.loginButton.setOnClickListener(loginClickHandler);
            this.loginIcon.setOnClickListener(loginClickHandler);
            TextViewBindingAdapter.setText(this.boxNameText, boxName);
            TextViewBindingAdapter.setText(this.hintText, hintTextString);
        }
        if ((dirtyFlagsLocal & 0xc20L) != 0) {
            this.statusText.setVisibility(statusTextVisibility);
        }
        if ((dirtyFlagsLocal & 0xc10L) != 0) {
            BoxLoginViewModel.setErrorMessage(this.statusText, loginStatus);
        }
        if ((dirtyFlagsLocal & 0xc40L) != 0) {
            this.loadingBar.setVisibility(loadingBarVisibility);
        }
        if ((dirtyFlagsLocal & 0xc80L) != 0) {
            TextViewBindingAdapter.setText(this.userNameInput, userNameText);
        }
        // Watchers attach only on a full invalidation, not on view model swaps. This is sufficient
        // because the listeners read the viewModel field when they fire.
        if ((dirtyFlagsLocal & 0x800L) != 0) {
            TextViewBindingAdapter.setTextWatcher(this.userNameInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, userNameListener);
            TextViewBindingAdapter.setTextWatcher(this.passwordInput, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, passwordListener);
        }
        if ((dirtyFlagsLocal & 0xc02L) != 0) {
            this.contentGroup.setVisibility(contentGroupVisibility);
        }
        if ((dirtyFlagsLocal & 0xc01L) != 0) {
            TextViewBindingAdapter.setText(this.passwordInput, passwordText);
        }
        if ((dirtyFlagsLocal & 0xe00L) != 0) {
            this.passwordGroup.setVisibility(passwordGroupVisibility);
        }
        if ((dirtyFlagsLocal & 0xc08L) != 0) {
            // The user name layout's error goes through the same static setPasswordInputError as
            // the password layout, fed by getUserNameError.
            BoxLoginViewModel.setPasswordInputError(this.userNameLayout, userNameError);
        }
        if ((dirtyFlagsLocal & 0xc04L) != 0) {
            BoxLoginViewModel.setPasswordInputError(this.passwordLayout, passwordError);
        }
    }

    /**
     * Forwards clicks to the view model's onNextClick. withViewModel returns null for a null
     * model, so callers then set no listener.
     */
    public static class SearchClickHandler implements android.view.View.OnClickListener {
        private BoxLoginViewModel viewModel;

        public SearchClickHandler withViewModel(BoxLoginViewModel viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            this.viewModel.onNextClick(arg0);
        }
    }

    /**
     * Forwards clicks to the view model's onLoginClick. One instance serves both the login button
     * and the login icon.
     */
    public static class LoginClickHandler implements android.view.View.OnClickListener {
        private BoxLoginViewModel viewModel;

        public LoginClickHandler withViewModel(BoxLoginViewModel viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            this.viewModel.onLoginClick(arg0);
        }
    }
}
