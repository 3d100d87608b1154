package de.zalriza.fundamentals.timeline.viewmodel

import android.databinding.BaseObservable
import android.view.View
import de.zalriza.fundamentals.timeline.TimelineEventBus
import de.zalriza.fundamentals.timeline.action.ItemClickAction
import de.zalriza.fundamentals.timeline.model.TimelineEvent

abstract class TimelineItemViewModel<T : TimelineEvent> : BaseObservable() {

    /**
     * Both must be set before any click or getter runs, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var item: T
    protected lateinit var bus: TimelineEventBus

    fun onItemClick(view: View) {
        bus.post(ItemClickAction(item))
    }
}
