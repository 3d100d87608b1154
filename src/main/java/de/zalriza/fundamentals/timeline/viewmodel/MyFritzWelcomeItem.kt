/*
 * Backs the welcome card: the welcome text is chosen by the withoutRemoteUse flag, which starts
 * false and is readable through isWithoutRemoteUse, and a click posts a WelcomeAction on the bus.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.content.Context
import android.view.View
import de.zalriza.fundamentals.AppResources
import de.zalriza.fundamentals.timeline.event.WelcomeAction
import de.zalriza.fundamentals.timeline.entry.TimelineEntry

class MyFritzWelcomeItem : TimelineItemViewModel<TimelineEntry>() {

    private var withoutRemoteUse: Boolean = false

    val isWithoutRemoteUse: Boolean
        get() = withoutRemoteUse

    fun getWelcomeText(context: Context): String {
        return if (withoutRemoteUse) {
            context.getString(AppResources.Strings.timeline_myfritz_welcome_text_without_remote_use)
        } else {
            context.getString(AppResources.Strings.timeline_myfritz_welcome_text_with_remote_use)
        }
    }

    fun onClick(view: View) {
        bus.post(WelcomeAction())
    }
}
