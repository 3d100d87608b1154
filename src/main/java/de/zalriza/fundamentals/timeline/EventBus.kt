/*
 * Delivers each posted event to every subscription whose eventType equals the event's exact
 * runtime class. Inherited subscriptions are called at once on the posting thread. UI
 * subscriptions are queued as DispatchTask on androidHandler, which uses the looper of the thread
 * that created the bus.
 */
package de.zalriza.fundamentals.timeline

import android.os.Handler
import de.zalriza.fundamentals.timeline.event.TimelineEvent
import java.io.Serializable

class EventBus : Serializable {

    val androidHandler = Handler()

    fun <T : TimelineEvent> post(event: T) {
        val subscriptions = mutableListOf<Subscription<TimelineEvent>>()
        for(h in handlers) {
            // Exact class equality, so subscribers to a supertype never receive subclass events.
            if(event::class.java == h.eventType) {
                subscriptions.add(h)
            }
        }

        subscriptions.map {
            subscription ->
            when(subscription.threadMode) {
                // This path calls the handler without checking isEnabled.
                Subscription.ThreadMode.Inherited -> subscription.handler(event)
                Subscription.ThreadMode.UI -> androidHandler.post(DispatchTask(subscription, this, event))
            }
        }
    }

    /**
     * Returns all handlers subscribed to this event bus
     */
    val handlers = mutableSetOf<Subscription<TimelineEvent>>()

    companion object {
        private const val serialVersionUID: Long = 6045286520
    }
}
