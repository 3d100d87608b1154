/*
 * Collapses and expands a card by finding a child tagged visibleWhenExpanded and setting its
 * height to WRAP_CONTENT or 0. Each change of isExpanded, and the end of inflation, calls
 * updateExpandedState. That method recomputes density-scaled margins and applies them to the card,
 * so a collapsed card is inset at the sides and an expanded one above and below.
 */
package de.zalriza.fundamentals.expandablecardview

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class ExpandableCardView(context: Context, attributeSet: AttributeSet) : CardView(context, attributeSet) {


    private var expandableView: View? = null

    init {
        updateDensityMargins(context)
    }

    var isExpanded: Boolean = false
        set(value) {
            field = value
            updateExpandedState()
        }

    fun setIsExpanded(expanded: Boolean) {
        isExpanded = expanded
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        updateExpandedState()
    }

    private var horizontalMargin: Int = 0
    private var verticalMargin: Int = 0

    private fun updateExpandedState() {
        if (expandableView == null) {
            // Lookup is retried on each update until the tagged child is found, then cached for
            // every later call.
            expandableView = findViewWithTag(VISIBLE_WHEN_EXPANDED)
        }

        updateDensityMargins(context)

        // While layoutParams is null, nothing is changed. The cast requires the parent's params to
        // be MarginLayoutParams.
        if (expandableView != null && layoutParams != null) {
            val lp = layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)

            expandableView!!.layoutParams.height =
                    if (isExpanded) ViewGroup.LayoutParams.WRAP_CONTENT else 0

            requestLayout()
        }
    }

    private fun updateDensityMargins(context: Context) {
        val scale = context.resources.displayMetrics.density
        // With density 2.0, a collapsed card gets 16 px horizontal and 0 vertical margin, and an
        // expanded card gets 0 and 16.
        horizontalMargin = ((if (isExpanded) 0 else 8) * scale).toInt()
        verticalMargin = ((if (!isExpanded) 0 else 8) * scale).toInt()
    }


    companion object {
        private val VISIBLE_WHEN_EXPANDED = "visibleWhenExpanded"
    }
}
