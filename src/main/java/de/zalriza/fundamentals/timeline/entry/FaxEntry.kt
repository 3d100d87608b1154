/*
 * Holds one fax in the timeline: the shared contact fields plus a private file path and answering
 * type, neither readable from outside.
 */
package de.zalriza.fundamentals.timeline.entry

data class FaxEntry(override var macAddress: String?,
                    override var ownNumber: String?,
                    override var partnerNumber: String?,
                    override var partnerNumberName: String?,
                    override var contactPhotoUrl: String?,
                    private var path: String?,
                    private var answeringType: ContactEntry.AnsweringType?,
                    override var isContactKnown: Boolean) : ContactEntry() {
    /**
     * Sets every nullable field to null and isContactKnown to false.
     */
    constructor() : this(null, null, null, null, null, null, null, false)
}
