package de.zalriza.fundamentals.timeline

import de.zalriza.fundamentals.timeline.event.TimelineEvent
import java.lang.reflect.Type

/**
 * Subscription to events of a single event type
 */
class Subscription<T : TimelineEvent> {
    enum class ThreadMode {
        UI,
        Inherited
    }

    lateinit var eventType : Type

    lateinit var threadMode : ThreadMode

    /**
     * Handler to invoke when the event is received
     */
    lateinit var handler : (T) -> Unit

    /**
     * Starts false, so UI-mode deliveries are dropped until enabled; Inherited mode ignores this
     * flag.
     */
    var isEnabled : Boolean = false
}
