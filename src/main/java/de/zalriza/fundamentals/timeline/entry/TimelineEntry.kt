/*
 * Base class shared by the entry types here; holds one mutable timestamp that starts at zero.
 */
package de.zalriza.fundamentals.timeline.entry

abstract class TimelineEntry {

    var timestamp: Long = 0

    companion object
}
