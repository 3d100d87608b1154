/*
 * Root of all timeline card models. It holds the entry and the event bus, both of which must be
 * assigned before use, and turns a card click into an ItemClickAction for that entry.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.databinding.BaseObservable
import android.view.View
import de.zalriza.fundamentals.timeline.EventBus
import de.zalriza.fundamentals.timeline.event.ItemClickAction
import de.zalriza.fundamentals.timeline.entry.TimelineEntry

abstract class TimelineItemViewModel<T : TimelineEntry> : BaseObservable() {

    lateinit var item: T
    lateinit var bus: EventBus

    fun onItemClick(view: View) {
        bus.post(ItemClickAction(item))
    }
}
