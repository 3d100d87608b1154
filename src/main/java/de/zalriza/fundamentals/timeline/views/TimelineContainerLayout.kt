package de.zalriza.fundamentals.timeline.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Root frame of a timeline row; the row's content is laid out inside it.
 */
class TimelineContainerLayout(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet)
