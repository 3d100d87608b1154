/*
 * Wraps a contact entry privately; unlike the other contact events it logs nothing.
 */
package de.zalriza.fundamentals.timeline.event

import de.zalriza.fundamentals.timeline.entry.ContactEntry

class EntryEvent(private val entry: ContactEntry): TimelineEvent()
