/*
 * Adds the expanded state that getTimestamp reads: the private expanded flag starts false and is
 * exposed read-only through isExpanded.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import de.zalriza.fundamentals.timeline.entry.TimelineEntry

abstract class TimelineItemBase<T : TimelineEntry> : TimelineItemViewModel<T>() {

    private val expanded: Boolean = false

    val isExpanded: Boolean
        get() = expanded

}
