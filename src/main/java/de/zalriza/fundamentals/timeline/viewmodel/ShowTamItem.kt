package de.zalriza.fundamentals.timeline.viewmodel

import android.view.View
import de.zalriza.fundamentals.timeline.action.ShowTamAction
import de.zalriza.fundamentals.timeline.model.TimelineEvent

class ShowTamItem : TimelineItemViewModel<TimelineEvent>() {

    /**
     * Hands the request to whoever listens on the bus.
     */
    fun onClick(view: View) {
        bus.post(ShowTamAction())
    }

}
