/*
 * Base for timeline cards about a phone contact, wiring the secondary button, icon and display
 * name to the entry's contact data. Clicks become events on the shared bus. Before contacts are
 * synced, the button asks for a sync. Afterwards it shows a known contact or offers to add an
 * unknown one, and getActionLabel picks the matching label with the same checks. startCall and
 * addContact are public so subclasses can post a dial or add request.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.content.Context
import android.support.annotation.DrawableRes
import android.view.View
import de.zalriza.fundamentals.AppResources
import de.zalriza.fundamentals.timeline.event.AddContactEvent
import de.zalriza.fundamentals.timeline.event.EntryEvent
import de.zalriza.fundamentals.timeline.event.DialEvent
import de.zalriza.fundamentals.timeline.event.SyncContactsAction
import de.zalriza.fundamentals.timeline.entry.ContactEntry
import de.zalriza.fundamentals.util.StringUtils

abstract class ContactItem<T : ContactEntry> : TimelineEventItem<T>() {

    /**
     * hasDetails reads this flag, which starts false.
     */
    private var visible: Boolean = false

    override val hasDetails: Boolean
        get() = visible

    fun startCall() {
        bus.post(DialEvent(item))
    }

    fun addContact() {
        bus.post(AddContactEvent(item))
    }

    private fun showContact() {
        bus.post(EntryEvent(item))
    }

    private fun syncContacts() {
        bus.post(SyncContactsAction())
    }

    /**
     * With no image the icon depends on sync state; with an image its URI goes into imageUrl and
     * the image is cropped.
     */
    override fun getSecondaryAction(context: Context): ActionInfo? {
        val action = ActionInfo()
        if (StringUtils.isNullOrEmpty(item.contactPhotoUrl)) {
            action.iconRes = contactIcon
        } else {
            action.imageUrl = item.contactPhotoUrl
            action.cropImage = true
        }

        return action
    }

    /**
     * After sync, an entry with a partner number gets the contact icon. Before sync, both a name
     * and a number are needed, so a number alone shows the unknown icon.
     */
    private val contactIcon: Int
        @DrawableRes
        get() {
            return if (item.contactsSynced) {
                if (item.partnerNumber.isNullOrEmpty()) AppResources.Drawables.img_contact_unkown else AppResources.Drawables.img_contact
            } else {
                if (!item.partnerNumberName.isNullOrEmpty() && !item.partnerNumber.isNullOrEmpty()) AppResources.Drawables.img_contact else AppResources.Drawables.img_contact_unkown
            }
        }

    override fun getSwipeHint(context: Context): String {
        return context.getString(AppResources.Strings.timeline_swipe_hint_hide_phonenumber, item.ownNumber)
    }

    /**
     * Prefers the partner name and falls back to the number, and if both are null the result is an
     * empty string.
     */
    override fun getDisplayName(context: Context): String {
        return if (item.partnerNumberName.isNullOrEmpty()) item.partnerNumber.orEmpty() else item.partnerNumberName.orEmpty()
    }

    /**
     * The sync check comes first, so isContactKnown is only consulted once contacts are synced.
     */
    override fun onSecondaryClick(view: View) {
        if (!item.contactsSynced) {
            syncContacts()
        } else if (item.isContactKnown) {
            showContact()
        } else {
            addContact()
        }
    }

    override fun hasSecondaryButton(): Boolean = true

    override fun getActionLabel(context: Context): String {
        return if (!item.contactsSynced) {
            context.getString(AppResources.Strings.button_text_sync_contacts)
        } else {
            if (item.isContactKnown) {
                context.getString(AppResources.Strings.call_show_contact_button)
            } else {
                context.getString(AppResources.Strings.call_add_contact_button)
            }
        }
    }
}
