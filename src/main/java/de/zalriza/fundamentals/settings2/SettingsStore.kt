package de.zalriza.fundamentals.settings2

import android.databinding.BaseObservable

/**
 * Backing store of the general settings. Observable, so that a settings screen bound to one of
 * its subclasses sees the flags change.
 */
abstract class SettingsStore : BaseObservable() {

    abstract var isUsageDataEnabled: Boolean

    /**
     * The type is non-null, so a subclass must always return a string.
     */
    abstract var userToken: String

    abstract fun onClickShowLog()
}
