package de.zalriza.fundamentals.timeline.event

/**
 * Carries no data; its type alone asks for the contacts to be synced.
 */
class SyncContactsAction : TimelineEvent()
