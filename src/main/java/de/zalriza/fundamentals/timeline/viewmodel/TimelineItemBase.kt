package de.zalriza.fundamentals.timeline.viewmodel

import de.zalriza.fundamentals.timeline.model.TimelineEvent

abstract class TimelineItemBase<T : TimelineEvent> : TimelineItemViewModel<T>() {

    /**
     * Never assigned, so isExpanded is always false here.
     */
    private val expanded: Boolean = false

    val isExpanded: Boolean
        get() = expanded

}
