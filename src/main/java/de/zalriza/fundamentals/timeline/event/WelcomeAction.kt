package de.zalriza.fundamentals.timeline.event

/**
 * Carries no data; its type alone signals a click on the welcome card.
 */
class WelcomeAction : TimelineEvent()
