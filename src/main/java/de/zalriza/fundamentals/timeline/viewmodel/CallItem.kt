/*
 * Exposes a call entry's partner number, with null turned into an empty string.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import de.zalriza.fundamentals.timeline.entry.CallEntry

class CallItem : TimelineItemViewModel<CallEntry>() {

    val number: String
        get() = item.partnerNumber.orEmpty()

}
