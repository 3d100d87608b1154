package de.zalriza.fundamentals.timeline.viewmodel

import android.view.View
import android.widget.TextView
import de.zalriza.fundamentals.AppResources
import de.zalriza.fundamentals.timeline.TimelineEventBus
import de.zalriza.fundamentals.timeline.action.FilterClickAction
import de.zalriza.fundamentals.timeline.model.TimelineFilter

class FilterCardHandler {

    private lateinit var bus: TimelineEventBus

    private lateinit var filter: TimelineFilter

    /**
     * Posts the label currently shown on the card together with the filter; the view must contain
     * a TextView with that id.
     */
    fun onClick(view: View) {
        val text = (view.findViewById<View>(AppResources.Id.timeline_filter_card_text) as TextView).text.toString()
        bus.post(FilterClickAction(text, filter))
    }
}
