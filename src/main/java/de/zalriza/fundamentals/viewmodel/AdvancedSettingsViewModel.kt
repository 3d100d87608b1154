package de.zalriza.fundamentals.viewmodel

import android.content.Context
import de.zalriza.fundamentals.logger.Logger
import de.zalriza.fundamentals.settings2.AppSettings

/**
 * Model of the advanced settings screen: the flags of [AppSettings] plus the log switch and the
 * feedback text that the log settings screen also shows.
 */
class AdvancedSettingsViewModel(private val context: Context) : AppSettings() {

    /**
     * These are plain fields that announce no change, unlike those in LogSettingsViewModel. Bound
     * views don't refresh when code sets them.
     */
    var isLoggingEnabled: Boolean = false

    var logInput: String = ""

    /**
     * Opens the log viewer with all log files.
     */
    override fun onClickShowLog() {
        Logger.showLogs(context, null)
    }
}
