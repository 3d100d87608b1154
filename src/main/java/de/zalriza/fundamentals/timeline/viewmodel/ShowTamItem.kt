/*
 * Card model whose click only posts a ShowTamAction on the bus, leaving the reaction to whoever
 * handles that action.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.view.View
import de.zalriza.fundamentals.timeline.event.ShowTamAction
import de.zalriza.fundamentals.timeline.entry.TimelineEntry

class ShowTamItem : TimelineItemViewModel<TimelineEntry>() {

    fun onClick(view: View) {
        bus.post(ShowTamAction())
    }

}
