package de.zalriza.fundamentals.timeline.event

import de.zalriza.fundamentals.timeline.entry.TimelineEntry

/**
 * Posted when a timeline row itself is clicked; carries the row's entry.
 */
class ItemClickAction(val entry: TimelineEntry) : TimelineEvent()
