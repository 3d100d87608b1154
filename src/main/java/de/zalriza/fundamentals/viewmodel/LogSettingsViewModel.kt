package de.zalriza.fundamentals.viewmodel

import android.content.Context
import android.databinding.BaseObservable
import de.zalriza.fundamentals.BindingIds
import de.zalriza.fundamentals.logger.Logger

/**
 * Model of the log settings screen: the switch that sends the log, the feedback text, and the
 * title that opens the log viewer.
 */
class LogSettingsViewModel(private val context: Context) : BaseObservable() {

    var logInput: String = ""
        set(value) {
            field = value
            // Each setter announces its own binding id, so bound views refresh when the activity
            // restores the draft or clears it after sending.
            notifyPropertyChanged(BindingIds.feedbackString)
        }

    var isLoggingEnabled: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BindingIds.sendLogSwitch)
        }

    /**
     * Opens the log viewer with all log files.
     */
    fun onClickShowLog() {
        Logger.showLogs(context, null)
    }
}
