/*
 * Marker interface with no members; FilterEvent takes an implementation as its filter.
 */
package de.zalriza.fundamentals.timeline.entry

interface FilterEntry
