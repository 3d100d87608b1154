/*
 * Timeline entry that AddContactEvent logs as a voice message, adding a public path and a private
 * port name to the contact fields.
 */
package de.zalriza.fundamentals.timeline.entry

data class TamEntry(override var macAddress: String?,
                    override var ownNumber: String?,
                    override var partnerNumber: String?,
                    override var partnerNumberName: String?,
                    override var contactPhotoUrl: String?,
                    override var isContactKnown: Boolean,
                    var path: String?,
                    private var portName: String?) : ContactEntry() {

    /**
     * Sets every nullable field to null and isContactKnown to false.
     */
    constructor() : this(null, null, null, null, null, false, null, null)
}
