package de.zalriza.fundamentals.timeline.viewmodel

import android.support.annotation.DrawableRes

/**
 * Mutable holder filled by item view models; visible defaults to false and both icons to null.
 */
class ActionInfo {
    @DrawableRes
    var iconRes: Int? = null
    @DrawableRes
    var secondIconRes: Int? = null
    var visible: Boolean = false
    var text: String? = null
    var subtext: String? = null
}
