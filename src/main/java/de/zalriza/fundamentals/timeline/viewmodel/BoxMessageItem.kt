/*
 * Turns a box message entry into a card title and message text chosen by its eventId. Events 502
 * and 500 use fixed strings. Event 102 is an error whose texts depend on errorType, with the
 * entry's message as the format argument. Every other event shows the raw message under a generic
 * urgent-news title. Title and message use matching switches, so a new event id needs a branch in
 * both.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.content.Context
import android.content.res.Resources
import de.zalriza.fundamentals.AppResources
import de.zalriza.fundamentals.timeline.entry.BoxMessageEntry

class BoxMessageItem : TimelineItemViewModel<BoxMessageEntry>() {

    fun getMessage(context: Context): String {
        return when (item.eventId) {
            502
            -> context.getString(AppResources.Strings.box_message_untypically_high_use_special_numbers_message)
            500
            -> context.getString(AppResources.Strings.box_message_sip_register_gone_message)
            // A null message becomes an empty format argument.
            102
            -> getHkrErrorMessage(context.resources, item.errorType, item.message.orEmpty())
            else -> item.message.orEmpty()
        }
    }

    fun getTitle(context: Context): String {
        return when (item.eventId) {
            502
            -> context.getString(AppResources.Strings.box_message_untypically_high_use_special_numbers_title)
            500
            -> context.getString(AppResources.Strings.box_message_sip_register_gone_title)
            102
            -> getHkrErrorTitle(context.resources, item.errorType, item.message.orEmpty())
            else -> context.getString(AppResources.Strings.box_message_urgent_news_title)
        }
    }

    /**
     * Types 4 and 5 share one text, and any other type gets the unknown-error title with the same
     * parameter.
     */
    private fun getHkrErrorTitle(resources: Resources, errorType: Int, parameter: String): String {
        return when (errorType) {
            1 -> resources.getString(AppResources.Strings.box_message_hkr_error_adaption_failed_title, parameter)
            2 -> resources.getString(AppResources.Strings.box_message_hkr_error_valve_travel_too_short_title, parameter)
            3 -> resources.getString(AppResources.Strings.box_message_hkr_error_valve_blocked_title, parameter)
            4, 5 -> resources.getString(AppResources.Strings.box_message_hkr_error_installation_mode_title, parameter)
            else -> resources.getString(AppResources.Strings.box_message_hkr_error_unknown_title, parameter)
        }
    }

    /**
     * Unlike the title, an unknown type has no template here: the message is the type number
     * itself, so errorType 7 gives "7".
     */
    private fun getHkrErrorMessage(resources: Resources, errorType: Int, parameter: String): String {
        return when (errorType) {
            1 -> resources.getString(AppResources.Strings.box_message_hkr_error_adaption_failed_message, parameter)
            2 -> resources.getString(AppResources.Strings.box_message_hkr_error_valve_travel_too_short_message, parameter)
            3 -> resources.getString(AppResources.Strings.box_message_hkr_error_valve_blocked_message, parameter)
            4, 5 -> resources.getString(AppResources.Strings.box_message_hkr_error_installation_mode_message, parameter)
            else -> errorType.toString()
        }
    }
}
