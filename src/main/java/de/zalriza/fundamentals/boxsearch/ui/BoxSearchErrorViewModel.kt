/*
 * Maps the current search error to the message and button texts of an error view, and reports a
 * retry click through the retryRequested LiveData.
 */
package de.zalriza.fundamentals.boxsearch.ui

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.view.View
import de.zalriza.fundamentals.R

class BoxSearchErrorViewModel(
    private val retryRequested: MutableLiveData<Boolean>,
    private val error: LiveData<BoxSearchError>
) {

    enum class BoxSearchError {
        WIFI_DISABLED, CONNECTION_LOST, NO_BOX_FOUND, NONE
    }

    fun getErrorMessageRes(): Int {
        // Reads error.value on each call, so a changed error needs a fresh call. NO_BOX_FOUND
        // shares the connection-lost text, and NONE or null give R.string.empty.
        when (error.value) {
            BoxSearchError.WIFI_DISABLED -> return R.string.box_search_error_wifi_disabled
            BoxSearchError.CONNECTION_LOST, BoxSearchError.NO_BOX_FOUND -> return R.string.box_search_error_connection_lost
            else -> {}
        }
        return R.string.empty
    }

    fun getErrorButtonTextRes(): Int {
        when (error.value) {
            BoxSearchError.WIFI_DISABLED -> return R.string.box_search_error_button_enable_wifi
            BoxSearchError.CONNECTION_LOST, BoxSearchError.NO_BOX_FOUND -> return R.string.box_search_error_reconnect
            else -> {}
        }
        return R.string.empty
    }

    /**
     * The clicked view is not used; the click only sets the flag.
     */
    fun onRetryClick(ignore: View) {
        retryRequested.value = true
    }
}
