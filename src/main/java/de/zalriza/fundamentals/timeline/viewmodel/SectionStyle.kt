package de.zalriza.fundamentals.timeline.viewmodel

import android.support.annotation.ColorRes

/**
 * How a section of a timeline card is drawn: the colour behind it.
 */
class SectionStyle(@ColorRes val backgroundColor: Int)
