/*
 * Carries no data and logs nothing; its type is its only content.
 */
package de.zalriza.fundamentals.timeline.event

class ClearFilterEvent : TimelineEvent()
