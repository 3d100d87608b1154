package de.zalriza.fundamentals.timeline.viewmodel

import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes

/**
 * Mutable holder filled by item view models; cropImage defaults to false, the icon and its colour
 * to null.
 */
class ActionInfo {
    @DrawableRes
    var iconRes: Int? = null
    @ColorInt
    var iconColor: Int? = null
    var cropImage: Boolean = false
    var text: String? = null
    var imageUrl: String? = null
}
