package de.zalriza.fundamentals.timeline.entry

/**
 * Base of the entries that have a call partner (call, fax and TAM entries). Only ownNumberName
 * has a default, since only CallEntry sets it.
 */
abstract class ContactEntry : TimelineEntry() {

    /**
     * How the call was answered; kept by call and fax entries.
     */
    enum class AnsweringType

    /**
     * These are abstract so each subclass chooses where the values are kept. All of them may be
     * null except isContactKnown.
     */
    abstract var macAddress: String?
    abstract var ownNumber: String?
    abstract var partnerNumber: String?
    abstract var partnerNumberName: String?
    abstract var contactPhotoUrl: String?
    abstract var isContactKnown: Boolean
    open var ownNumberName: String? = null

    /**
     * Whether the contacts were synced when the entry was made; until then the partner is shown
     * as known only when name and number are both given.
     */
    var contactsSynced: Boolean = false
}
