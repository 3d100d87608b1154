/*
 * Holds the contact to dial and logs the dial action on construction, whatever the entry's
 * subtype.
 */
package de.zalriza.fundamentals.timeline.event

import de.zalriza.fundamentals.logging.Logger
import de.zalriza.fundamentals.timeline.entry.ContactEntry

class DialEvent(private val entry: ContactEntry) : TimelineEvent() {
    init {
        Logger.log(
                "Ereignisse",
                "Anruf - Anrufen"
        )

    }
}
