package de.zalriza.fundamentals.logging

import de.zalriza.fundamentals.tracking.TrackingHelper

/**
 * Convenience logger class to call tracking
 */
object Logger {
    /**
     * Only one or two payload items are supported; any other count throws NotImplementedError.
     */
    fun log(category: String, vararg payload: Any) {
        when (payload.size) {
            1 -> TrackingHelper.trackEvent(category, payload[0].toString())
            2 -> {
                // A second item that is neither String, Long nor Int is silently dropped.
                if (payload[1] is String) {
                    TrackingHelper.trackEvent(category, payload.get(0).toString(), payload[1].toString())
                }
                if (payload[1] is Long || payload[1] is Int) {
                    TrackingHelper.trackEventWithValue(category, payload[0].toString(), (payload[1] as Number).toLong())
                }
            }
            else -> {
                throw NotImplementedError()

            }
        }
    }

}
