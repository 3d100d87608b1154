/*
 * Pairs the typed filter text with the chosen FilterEntry; both stay private and nothing logs.
 */
package de.zalriza.fundamentals.timeline.event

import de.zalriza.fundamentals.timeline.entry.FilterEntry

class FilterEvent(private val filterText: String, private val filterEntry: FilterEntry) : TimelineEvent()
