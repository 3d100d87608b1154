/*
 * Timeline entry holding only a date string; the empty constructor leaves it null.
 */
package de.zalriza.fundamentals.timeline.entry

data class DateEntry(var date: String?) : TimelineEntry() {
    constructor() : this(null)
}
