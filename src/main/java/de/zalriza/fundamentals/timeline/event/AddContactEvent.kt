/*
 * Event for adding a timeline entry's contact; building it writes one log line, with "Ereignisse"
 * as first argument, naming the entry's kind.
 */
package de.zalriza.fundamentals.timeline.event

import de.zalriza.fundamentals.logging.Logger
import de.zalriza.fundamentals.timeline.entry.CallEntry
import de.zalriza.fundamentals.timeline.entry.ContactEntry
import de.zalriza.fundamentals.timeline.entry.FaxEntry
import de.zalriza.fundamentals.timeline.entry.TamEntry

class AddContactEvent(private val entry: ContactEntry) : TimelineEvent() {
    init {
        // Only call, fax and TamEntry instances log; any other ContactEntry subtype matches no
        // branch and logs nothing, since a when statement need not cover every case.
        when (entry) {
            is CallEntry -> Logger.log(
                    "Ereignisse",
                    "Anruf - Kontakt hinzuf\u00fcgen")
            is FaxEntry -> Logger.log(
                    "Ereignisse",
                    "Faxnachricht - Kontakt hinzuf\u00fcgen")
            is TamEntry -> Logger.log(
                    "Ereignisse",
                    "Sprachnachricht - Kontakt hinzuf\u00fcgen")
        }
    }
}
