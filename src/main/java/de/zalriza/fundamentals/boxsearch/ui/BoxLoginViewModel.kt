/*
 * Backs a box login screen by exposing its input fields, error flags and busy state as LiveData,
 * and signals its owner through the two trigger LiveData passed in. submit validates the fields
 * and, only when they pass, marks the screen busy, disables login and sets submitTrigger.
 * onLoginClick instead cancels the given coroutine scope and sets loginTrigger. The companion
 * functions turn an error flag or a LoginType into text on the given views, and are callable as
 * static methods from Java.
 */
package de.zalriza.fundamentals.boxsearch.ui

import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.TextView
import de.zalriza.fundamentals.R
import de.zalriza.fundamentals.boxsearch.api.enums.LoginType
import de.zalriza.fundamentals.boxsearch.api.models.BoxInfo
import de.zalriza.fundamentals.boxsearch.api.models.BoxSearchConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class BoxLoginViewModel(
    private val loginTrigger: MutableLiveData<Boolean>,
    private val submitTrigger: MutableLiveData<Boolean>,
    private val job: CoroutineScope,
    private val config: BoxSearchConfig,
    private val boxInfo: BoxInfo
) {

    companion object {
        /**
         * Setting error to null clears any message the layout currently shows.
         */
        @JvmStatic
        fun setPasswordInputError(inputField: TextInputLayout, inputError: Boolean) {
            if (inputError) {
                inputField.error = inputField.resources.getString(R.string.box_login_error_input_empty)
            } else {
                inputField.error = null
            }
        }

        /**
         * MESSAGE, which is the initial loginType, and null both clear the text.
         */
        @JvmStatic
        fun setErrorMessage(textView: TextView, loginType: LoginType?) {
            when (loginType) {
                LoginType.PUSH_BUTTON -> textView.text = textView.resources.getText(R.string.box_login_error_message_push_button)
                LoginType.NONE -> textView.text = textView.resources.getText(R.string.box_login_error_message_no_password)
                else -> textView.text = ""
            }
        }
    }

    val hintVisible: MutableLiveData<Boolean> = MutableLiveData()
    val busy: MutableLiveData<Boolean> = MutableLiveData()
    val showLoginError: MutableLiveData<Boolean> = MutableLiveData()
    val userNameRequired: MutableLiveData<Boolean> = MutableLiveData()
    val userName: MutableLiveData<CharSequence> = MutableLiveData()
    val password: MutableLiveData<String> = MutableLiveData()
    val userNameError: MutableLiveData<Boolean> = MutableLiveData()
    val passwordError: MutableLiveData<Boolean> = MutableLiveData()
    val loginEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val loginType: MutableLiveData<LoginType> = MutableLiveData()

    /**
     * Every field gets a value here, and the !! reads in validateInputs depend on that. loginType
     * starts as MESSAGE, so no error message shows at first.
     */
    init {
        hintVisible.value = true
        showLoginError.value = false
        busy.value = false
        userNameRequired.value = false
        userName.value = ""
        password.value = ""
        userNameError.value = false
        passwordError.value = false
        loginEnabled.value = true
        loginType.value = LoginType.MESSAGE
    }

    fun getBoxName(): String? {
        return boxInfo.friendlyName
    }

    fun onNextClick(view: View) {
        submit()
    }

    fun submit() {
        if (validateInputs()) {
            // Nothing in this class resets busy or loginEnabled afterwards.
            busy.value = true
            loginEnabled.value = false
            submitTrigger.value = true
        }
    }

    fun onLoginClick(view: View) {
        // Cancels the work running in the passed scope before signalling login.
        job.coroutineContext.cancel()
        loginTrigger.value = true
    }

    fun getOtherBoxesHint(context: Context): String {
        return context.resources.getString(R.string.box_login_hint_other_boxes, config.appName)
    }

    fun getLoginButtonText(context: Context): String {
        return context.getString(R.string.box_login_button_login, config.appName)
    }

    /**
     * Clears both error flags first so stale errors disappear, then checks every field without
     * stopping early, so both errors can show at once. For example, with userNameRequired true and
     * both fields empty, both flags become true and it returns false.
     */
    private fun validateInputs(): Boolean {
        var allInputsAreValid = true
        userNameError.value = false
        passwordError.value = false
        if (userNameRequired.value!!) {
            if (userName.value!!.isEmpty()) {
                userNameError.value = true
                allInputsAreValid = false
            }
        }
        if (password.value!!.isEmpty()) {
            passwordError.value = true
            allInputsAreValid = false
        }
        return allInputsAreValid
    }
}
