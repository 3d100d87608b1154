/*
 * Holds view-binding helpers for timeline rows: visibility, bold highlighting, background styling
 * and image loading through Glide. bindIconAndImage first clears a two-child container. It then
 * loads an image from the action's URL and from its resource id into the same ImageView. Last, it
 * shows a coloured text icon when text and colour are both present.
 */
@file:JvmName("ViewBindingUtils")

package de.zalriza.fundamentals.imageloading

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.zalriza.fundamentals.timeline.viewmodel.ActionInfo
import de.zalriza.fundamentals.timeline.viewmodel.SectionStyle
import de.zalriza.fundamentals.views.IconView

fun setViewVisible(view: View, visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Sets the text in bold while the row needs the user's attention.
 */
fun setHighlighted(textView: TextView, highlighted: Boolean) {
    textView.setTypeface(null, if (highlighted) Typeface.BOLD else Typeface.NORMAL)
}

fun bindIconAndImage(viewGroup: ViewGroup, actionInfo: ActionInfo?) {
    // The container must hold the IconView at index 0 and the ImageView at index 1, otherwise
    // these casts throw ClassCastException.
    val iconView = viewGroup.getChildAt(0) as IconView
    val imageView = viewGroup.getChildAt(1) as ImageView

    // Clearing first means a row bound to null, or to an action without image or icon, shows
    // nothing left over from an earlier binding.
    imageView.setImageDrawable(null)
    iconView.setIcon("")

    if (actionInfo == null) {
        return
    }

    actionInfo.imageUrl?.let {
        val crop = actionInfo.cropImage
        loadImageUrl(imageView, it, crop)
    }

    actionInfo.iconRes?.let {
        // A value of -1 counts as no resource. When a URL is also set, this second request targets
        // the same ImageView.
        if (it != -1) {
            loadResourceImage(imageView, it)
        }
    }

    actionInfo.text?.let {
        // The icon is set only when text is non-empty and iconColor is non-null.
        actionInfo.iconColor?.let { color ->
            if (it.isNotEmpty()) {
                iconView.setIcon(it)
                iconView.setColor(color)
                iconView.requestLayout()
            }
        }
    }
}

fun loadResourceImage(imageView: ImageView, resId: Int) {
    Glide
            .with(imageView.context)
            .load(resId)
            .into(imageView)
}

fun loadImageUrl(imageView: ImageView, imageUrl: String, crop: Boolean) {
    val request = Glide
            .with(imageView.context)
            .load(imageUrl)
    // With crop true, the URL image is shown circle-cropped. Resource images are never cropped.
    if (crop) {
        request.apply(RequestOptions.circleCropTransform())
    }

    request.into(imageView)
}

/**
 * A null style leaves the section as it is.
 */
fun applyStyle(section: RelativeLayout, style: SectionStyle?) {
    // backgroundColor is passed as a resource id, not a colour value.
    style?.let { section.setBackgroundResource(it.backgroundColor) }
}
