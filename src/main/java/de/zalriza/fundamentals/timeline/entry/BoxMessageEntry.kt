package de.zalriza.fundamentals.timeline.entry

data class BoxMessageEntry(
        var messageId: Int,
        var eventId: Int,
        private var priority: Int,
        var message: String?,
        private var url: String?,
        private var messageTimestamp: Long,
        private var gcmReceiveTimestamp: Long) : TimelineEntry() {

    /**
     * The no-argument constructor zeroes the numbers and nulls the strings, for callers that fill
     * fields afterwards.
     */
    constructor() : this(0, 0, 0, null, null, 0, 0)

    /**
     * The kind of radiator-control error a message with event id 102 reports.
     */
    var errorType: Int = 0
}
