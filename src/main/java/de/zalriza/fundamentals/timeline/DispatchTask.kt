/*
 * Runnable that EventBus posts for UI-mode subscriptions. isEnabled is checked only when it runs,
 * so a subscription disabled in between drops the event.
 */
package de.zalriza.fundamentals.timeline

import de.zalriza.fundamentals.timeline.event.TimelineEvent

internal class DispatchTask<T : TimelineEvent>(val subscription: Subscription<TimelineEvent>, val eventBus: EventBus, private val event : T) : Runnable {

    override fun run() {
        if(subscription.isEnabled) {
            subscription.handler(event)
        }
    }
}
