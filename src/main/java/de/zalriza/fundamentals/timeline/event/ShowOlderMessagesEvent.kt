/*
 * Carries no data; each construction logs one request for older messages.
 */
package de.zalriza.fundamentals.timeline.event

import de.zalriza.fundamentals.logging.Logger

class ShowOlderMessagesEvent : TimelineEvent(){
    init {
        Logger.log("Ereignisse","\u00c4ltere Nachrichten anzeigen")
    }
}
