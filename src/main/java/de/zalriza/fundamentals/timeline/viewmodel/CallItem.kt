package de.zalriza.fundamentals.timeline.viewmodel

import de.zalriza.fundamentals.timeline.model.CallEvent

/**
 * Exposes the event's number for binding.
 */
class CallItem : TimelineItemViewModel<CallEvent>() {

    val number: String
        get() = item.number

}
