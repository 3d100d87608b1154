/*
 * Event holding the timeline entry to hide; building it logs the action as done.
 */
package de.zalriza.fundamentals.timeline.event

import de.zalriza.fundamentals.logging.Logger
import de.zalriza.fundamentals.timeline.entry.TimelineEntry

data class DeleteEntryEvent(private val entry: TimelineEntry) : TimelineEvent() {
    init {
        // Logged from init, so each construction logs, copies made with copy() included.
        Logger.log(
                "Ereignisse",
                "Nachricht ausblenden",
                "durchgef\u00fchrt"
                )
    }
}
