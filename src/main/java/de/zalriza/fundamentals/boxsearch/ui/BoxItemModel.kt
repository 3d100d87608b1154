/*
 * Adapts one BoxInfo into the text, colors and status label that a box search list row shows.
 * Every getter reads the wrapped BoxInfo on each call and keeps no state of its own.
 */
package de.zalriza.fundamentals.boxsearch.ui

import android.content.Context
import android.support.v4.content.ContextCompat
import de.zalriza.fundamentals.R
import de.zalriza.fundamentals.boxsearch.api.models.BoxInfo
import de.zalriza.fundamentals.timeline.viewmodel.ActionInfo
import de.zalriza.fundamentals.util.DeviceIconMap

class BoxItemModel(private val boxInfo: BoxInfo) {

    fun getAddress(): String? {
        return boxInfo.ip
    }

    fun getProductName(): String? {
        return boxInfo.friendlyName
    }

    /**
     * This when has no else branch, so adding a Connectivity constant won't compile until it is
     * sorted here. OLD_OS and LIMITED are the warning cases.
     */
    fun hasWarning(): Boolean {
        return when (boxInfo.connectivity) {
            BoxInfo.Connectivity.OLD_OS,
            BoxInfo.Connectivity.LIMITED -> true
            BoxInfo.Connectivity.GATEWAY,
            BoxInfo.Connectivity.UNDEFINED -> false
        }
    }

    /**
     * UNDEFINED falls to the else branch and yields an empty string, not a string resource.
     */
    fun getStatusText(context: Context): String {
        return when (boxInfo.connectivity) {
            BoxInfo.Connectivity.GATEWAY -> context.getString(R.string.box_search_item_gateway)
            BoxInfo.Connectivity.OLD_OS -> context.getString(R.string.box_search_item_old_os)
            BoxInfo.Connectivity.LIMITED -> context.getString(R.string.box_search_item_limited)
            else -> ""
        }
    }

    /**
     * OLD_OS and LIMITED share red, matching the cases where hasWarning is true. UNDEFINED gets
     * black_a87.
     */
    fun getStatusColor(context: Context): Int {
        return when (boxInfo.connectivity) {
            BoxInfo.Connectivity.GATEWAY -> ContextCompat.getColor(context, R.color.s1_color_green)
            BoxInfo.Connectivity.OLD_OS -> ContextCompat.getColor(context, R.color.s1_color_red)
            BoxInfo.Connectivity.LIMITED -> ContextCompat.getColor(context, R.color.s1_color_red)
            else -> ContextCompat.getColor(context, R.color.black_a87)
        }
    }


    fun buildStatusLabel(context: Context): ActionInfo {
        val label = ActionInfo()
        // A missing modelName is looked up as an empty string. A null iconRes here is what
        // triggers the text fallback below.
        label.iconRes = DeviceIconMap.getDeviceNameIcon(boxInfo.modelName ?: "")
        // Without a device icon, fall back to a text label in grey
        if (label.iconRes == null) {
            // -1 marks "no match", so the text stays empty instead of passing -1 to getString.
            val deviceIcon = DeviceIconMap.getIconOrDefault(boxInfo.modelName ?: "", -1)
            label.text = if (deviceIcon != -1) context.getString(deviceIcon) else ""
            label.iconColor = ContextCompat.getColor(context, R.color.s1_color_grey)
        }
        return label
    }
}
