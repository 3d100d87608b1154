package de.zalriza.fundamentals.settings2

/**
 * [AppSettings] forwards the general settings to a backing store
 *
 * These settings define several specific properties:
 * * Display/visibility of application data
 * * Display of log-support
 */
open class AppSettings : SettingsStore() {

    /**
     * Set by whoever creates the settings. Must be assigned before any forwarded property or
     * onClickShowLog is used; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var backend: SettingsStore

    override var isUsageDataEnabled: Boolean
        get() = backend.isUsageDataEnabled
        set(value) {
            backend.isUsageDataEnabled = value
        }

    override var userToken: String
        get() = backend.userToken
        set(value) {
            backend.userToken = value
        }


    /**
     * These flags are kept by their own delegates, not forwarded to the backing store.
     */
    var supportDataSwitched: Boolean by BooleanPreference()
    var showAppData: Boolean by BooleanPreference()
    var showAppDataVisibility: Boolean by BooleanPreference()
    var feedbackSummary: Boolean by BooleanPreference()
    var sendExtDataVisibility: Boolean by BooleanPreference()
    var extDataSwitched: Boolean by BooleanPreference()

    /**
     * Only ever sets the flag to true; nothing here turns it off.
     */
    fun enableAppData() {
        showAppData = true
    }

    fun enableFeedbackSummary() {
        feedbackSummary = true
    }

    /**
     * Forwards the request to show the log to the backing store
     */
    override fun onClickShowLog() {
        backend.onClickShowLog()
    }
}
