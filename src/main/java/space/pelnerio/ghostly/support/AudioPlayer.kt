/*
 * Plays one audio file at a time through a single shared MediaPlayer and reports start, stop and
 * playback position to registered listeners. `play` works as a toggle: the current player is
 * always torn down first, and a call with the path already playing stops there, so a second call
 * acts as stop. While a file plays, position reports repeat on the app handler every
 * `updateTimeout` milliseconds. `destroyPlayer` clears `isNeedToUpdate` and `currentPath`, which
 * ends that loop.
 */
package space.pelnerio.ghostly.support

import android.media.MediaPlayer
import space.pelnerio.ghostly.App

object AudioPlayer {

    /**
     * Delay in milliseconds between two position reports.
     */
    private const val updateTimeout = 32L

    private val listeners = arrayListOf<AudioPlayerListener>()

    private var mediaPlayer: MediaPlayer? = null
    private var isNeedToUpdate = false

    private var currentPath: String? = null

    private val updatePositionRunnable = Runnable { notifyAllPositionUpdate() }

    private fun destroyPlayer() {
        mediaPlayer?.let {
            it.release()
            // `onPlayerStopped` fires only when a path was set, so tearing down an idle player
            // notifies nobody.
            currentPath?.let { path ->
                notifyAll { listener ->
                    listener.onPlayerStopped(path)
                }
                currentPath = null
            }
        }
        mediaPlayer = null
        isNeedToUpdate = false
    }

    private fun notifyAll(callback: (AudioPlayerListener) -> Unit) {
        listeners.forEach(callback)
    }

    private fun notifyAllPositionUpdate() {
        currentPath?.let {
            notifyAll { listener ->
                listener.onPositionChanged(it, getCurrentPosition())
            }
            // The runnable reposts itself only while the flag is set, so position reports repeat
            // at `updateTimeout` intervals until `destroyPlayer` resets it.
            if (isNeedToUpdate) {
                App.applicationHandler.postDelayed(updatePositionRunnable, updateTimeout)
            }
        }
    }

    fun addListener(listener: AudioPlayerListener) = listeners.add(listener)

    fun getCurrentPosition(): Int = mediaPlayer?.currentPosition ?: 0

    fun isNowPlay(path: String?) = path != null && path == currentPath

    fun play(path: String) {
        // The path is captured before `destroyPlayer`, because that call nulls `currentPath` and
        // the toggle check below needs the old value.
        val current = currentPath

        destroyPlayer()

        if (current == path) {
            return
        }

        MediaPlayer().also {
            mediaPlayer = it
            currentPath = path

            it.setDataSource(path)
            it.setOnCompletionListener { destroyPlayer() }
            it.setOnPreparedListener { player ->
                player.start()
                notifyAll { listener -> listener.onPlayerStarted(path) }
            }
            it.prepare()
            isNeedToUpdate = true

            notifyAllPositionUpdate()
        }
    }

    fun removeAllListeners() = listeners.clear()

    fun removeListener(listener: AudioPlayerListener) = listeners.remove(listener)

    interface AudioPlayerListener {
        fun onPlayerStarted(path: String)
        fun onPlayerStopped(path: String)
        fun onPositionChanged(path: String, position: Int)
    }
}
