/*
 * Empty abstract base that the event classes here extend, giving them one common type.
 */
package de.zalriza.fundamentals.timeline.event

abstract class TimelineEvent
