/*
 * On a click, posts a FilterEvent carrying the card's current text and its FilterEntry. bus and
 * filter must be assigned first, and the clicked view must contain a TextView with the filter text
 * id.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.view.View
import android.widget.TextView
import de.zalriza.fundamentals.AppResources
import de.zalriza.fundamentals.timeline.EventBus
import de.zalriza.fundamentals.timeline.event.FilterEvent
import de.zalriza.fundamentals.timeline.entry.FilterEntry

class FilterCardHandler {

    lateinit var bus: EventBus

    lateinit var filter: FilterEntry

    fun onClick(view: View) {
        val text = (view.findViewById<View>(AppResources.Id.timeline_filter_card_text) as TextView).text.toString()
        bus.post(FilterEvent(text, filter))
    }
}
