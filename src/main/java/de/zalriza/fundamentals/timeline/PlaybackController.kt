package de.zalriza.fundamentals.timeline

import android.content.IntentFilter

/**
 * Contract for a playback component that is controlled by source, play, stop and seek calls and
 * exposes an IntentFilter. PlaybackState names the states it can be in.
 */
interface PlaybackController {

    /**
     * Enumeration defining playback states
     */
    enum class PlaybackState {
        PLAYING,
        STOPPED,
        PAUSED,
        BUFFERING
    }

    fun play()

    fun stop()

    /**
     * Sets the playback source
     */
    fun setSource(source: String)

    fun seekTo(position: Int)

    fun getIntentFilter(): IntentFilter

    companion object DefaultHolder {

    }
}
