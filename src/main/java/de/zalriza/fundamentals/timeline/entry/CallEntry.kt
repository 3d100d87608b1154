/*
 * Holds one call shown in the timeline: the shared contact fields, a known-contact flag, the own
 * number's name and a private answering type.
 */
package de.zalriza.fundamentals.timeline.entry

data class CallEntry(
        override var macAddress: String?,
        override var ownNumber: String?,
        override var partnerNumber: String?,
        override var partnerNumberName: String?,
        override var contactPhotoUrl: String?,
        private var answeringType: ContactEntry.AnsweringType?,
        override var isContactKnown: Boolean,
        override var ownNumberName: String?) : ContactEntry() {

    /**
     * Fills every field with null or false, so an entry can start empty and be set field by field.
     */
    constructor() : this(null, null, null, null, null, null, false, null)
}
