/*
 * Defines the defaults every timeline event card reads: flags, texts, actions, section styles and
 * the timestamp. Subclasses override only what their card shows. The defaults hide the icon and
 * buttons, return empty strings or null actions, and make clicks do nothing. Only the title and
 * display name must be supplied by each subclass.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.content.Context
import android.support.annotation.DrawableRes
import android.view.View
import de.zalriza.fundamentals.AppResources
import de.zalriza.fundamentals.timeline.entry.TimelineEntry
import de.zalriza.fundamentals.util.TimeFormats

abstract class TimelineEventItem<T : TimelineEntry> : TimelineItemBase<T>() {

    open val isHideable: Boolean = false

    open val isSwipeable: Boolean = false

    open val hasDetails: Boolean = false

    open val priority: Int = 0

    abstract fun getTitle(context: Context): String

    abstract fun getDisplayName(context: Context): String

    open val isPrimary: Boolean = false

    @DrawableRes
    open fun getIconRes(context: Context): Int {
        return AppResources.Drawables.empty
    }

    open fun onPrimaryClick(view: View) {
        // nothing
    }

    open fun onSecondaryClick(view: View) {
        // nothing
    }

    /**
     * The defaults for the action text, label and description are empty strings rather than null,
     * though the nullable return types let overrides return null.
     */
    open fun getActionText(context: Context): String? {
        return ""
    }

    open fun getActionLabel(context: Context): String? {
        return ""
    }

    open fun getPrimaryAction(context: Context): ActionInfo? {
        return null
    }

    open fun getSecondaryAction(context: Context): ActionInfo? {
        return null
    }

    open fun getDescription(context: Context): String? {
        return ""
    }

    /**
     * The card's icon, buttons and description rows show only where an item asks for them.
     */
    open fun hasIcon(): Boolean = false

    open fun hasPrimaryButton(): Boolean = false

    open fun hasSecondaryButton(): Boolean = false

    open val isPrimaryButtonEnabled: Boolean = true

    open val descriptionCount: Int = 0

    open fun getStatus(context: Context): String = ""

    /**
     * Null leaves the section as the layout draws it.
     */
    open fun getTopSectionStyle(context: Context): SectionStyle? = null

    open fun getBottomSectionStyle(context: Context): SectionStyle? = null

    open fun getSwipeHint(context: Context): String {
        return context.getString(AppResources.Strings.timeline_swipe_hint_hide_generic)
    }

    /**
     * Expanded items show the date plus a medium time and collapsed ones only a short time, both
     * taken from the entry's timestamp.
     */
    fun getTimestamp(context: Context): String? {
        return if (isExpanded) {
            TimeFormats.formatDateTime(context, item.timestamp, TimeFormats.FormatType.DATE, TimeFormats.FormatType.TIME_MEDIUM)
        } else {
            TimeFormats.formatDateTime(context, item.timestamp, TimeFormats.FormatType.TIME_SHORT)
        }
    }

    companion object
}
