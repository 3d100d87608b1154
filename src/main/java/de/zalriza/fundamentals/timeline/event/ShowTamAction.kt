package de.zalriza.fundamentals.timeline.event

/**
 * Carries no data; its type alone asks for the answering machine to be shown.
 */
class ShowTamAction : TimelineEvent()
