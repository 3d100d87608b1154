/*
 * Presents an answering-machine entry as a timeline card and drives its playback through a
 * PlaybackController. The listener from createCallClickListener registers receiver for the
 * controller's intent filter, hands the entry's path to the controller, starts playback and seeks
 * to currentPlaybackTime, while the stop listener only forwards to the controller. The playback
 * fields feed the mm:ss texts and the progress bar, with negative times shown as placeholders or
 * clamped to 0. The receiver must be assigned before the call listener fires with a controller
 * set.
 */
package de.zalriza.fundamentals.timeline.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import de.zalriza.fundamentals.AppResources
import de.zalriza.fundamentals.timeline.PlaybackController
import de.zalriza.fundamentals.timeline.entry.TamEntry
import java.util.concurrent.TimeUnit

class AnsweringMachineItem : ContactItem<TamEntry>() {

    override val priority: Int = 0

    var playbackState: PlaybackController.PlaybackState? = null

    var totalPlaybackTime: Int = 0

    var currentPlaybackTime: Int = 0

    override val isHideable: Boolean = false

    override val isSwipeable: Boolean = false


    /**
     * A negative total shows as a dashed placeholder instead of a time, and 95000 ms gives
     * "01:35".
     */
    val totalPlaybackTimeText: String
        get() = if (totalPlaybackTime < 0) "--:--" else formatTime(totalPlaybackTime.toLong())

    val currentPlaybackTimeText: String
        get() = if (currentPlaybackTime < 0) "--:--" else formatTime(currentPlaybackTime.toLong())

    /**
     * Clamped to zero so a negative total playback time never reaches the progress bar.
     */
    val maxProgress: Int
        get() = if (totalPlaybackTime < 0) 0 else totalPlaybackTime

    /**
     * Result never exceeds maxProgress; a negative current playback time gives 0.
     */
    val progress: Int
        get() = if (currentPlaybackTime < 0) 0 else if (currentPlaybackTime > maxProgress) maxProgress else currentPlaybackTime

    override fun getTitle(context: Context): String {
        return context.getString(AppResources.Strings.timeline_event_tam_title)
    }

    /**
     * Only the icon is set, so text and imageUrl stay null and cropImage stays false.
     */
    override fun getPrimaryAction(context: Context): ActionInfo? {
        val action = ActionInfo()
        action.iconRes = AppResources.Drawables.ic_call_anrufbeantworter
        return action
    }

    override fun getActionText(context: Context): String {
        return context.getString(AppResources.Strings.call_button)
    }

    override fun hasPrimaryButton(): Boolean = true

    override fun onPrimaryClick(view: View) {
        startCall()
    }

    /**
     * The own number's name is used when it has visible characters, otherwise the raw own number
     * is filled into the call_own_number string.
     */
    override fun getDescription(context: Context): String? {
        val number = if (item.ownNumberName.isNullOrBlank()) item.ownNumber else item.ownNumberName
        return context.getString(AppResources.Strings.call_own_number, number)
    }

    /*
    Controller functions
     */

    /**
     * Takes the controller's broadcasts; whoever sets the controller sets this with it.
     */
    lateinit var receiver: BroadcastReceiver

    var controller: PlaybackController? = null

    /**
     * Nothing happens while controller is null, and a null item.path is passed on as an empty
     * string.
     */
    fun createCallClickListener(): View.OnClickListener {
        return View.OnClickListener { view ->
            controller?.let {

                val context = view.context
                registerReceiver(context, it.getIntentFilter())

                it.setSource(item.path.orEmpty())
                it.play()
                // Seeks to the current playback time after starting playback.
                it.seekTo(currentPlaybackTime)
            }
        }
    }

    fun createStopClickListener(): View.OnClickListener {
        return View.OnClickListener { controller?.stop() }
    }

    /**
     * Unregistering first means repeated clicks do not register the same receiver twice with the
     * local manager.
     */
    private fun registerReceiver(context: Context, filter: IntentFilter) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        context.sendBroadcast(Intent("de.zalriza.fundamentals.mediaplayback.broadcast.FORCE_UPDATE"))
    }

    // Formats milliseconds as mm:ss
    private fun formatTime(ms: Long): String {
        // Seconds are the remainder after whole minutes, each part below 10 gets one leading zero,
        // and minutes are not capped at 59, so 3700000 ms gives "61:40".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(ms)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(ms) -
                TimeUnit.MINUTES.toSeconds(minutes)

        var text = ""
        if (minutes < 10) {
            text += "0"
        }
        text += minutes.toString() + ":"
        if (seconds < 10) {
            text += "0"
        }
        text += seconds
        return text
    }

    companion object
}
