package de.zalriza.fundamentals.timeline.event

/**
 * Carries no data; its type alone signals a click on the MyFRITZ welcome card.
 */
class WelcomeAction : TimelineEvent()
