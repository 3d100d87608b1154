package de.zalriza.fundamentals.timeline.event

import de.zalriza.fundamentals.analytics.Analytics

/**
 * Each construction records one analytics hit, so create one per user action.
 */
class ShowOlderMessagesEvent : TimelineEvent(){
    init {
        Analytics.tracker.track("Ereignisse","\u00c4ltere Nachrichten anzeigen")
    }
}
