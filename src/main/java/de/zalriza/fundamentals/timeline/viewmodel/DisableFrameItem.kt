/*
 * Handles the card that loads older messages. A click disables the tapped view, which must be a
 * FrameLayout, so it does not fire again, and then posts a ShowOlderMessagesEvent.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.view.View
import android.widget.FrameLayout
import de.zalriza.fundamentals.timeline.event.ShowOlderMessagesEvent
import de.zalriza.fundamentals.timeline.entry.TimelineEntry

class DisableFrameItem : TimelineItemViewModel<TimelineEntry>() {

    fun onClick(view: View) {
        (view as FrameLayout).isEnabled = false
        bus.post(ShowOlderMessagesEvent())
    }
}
