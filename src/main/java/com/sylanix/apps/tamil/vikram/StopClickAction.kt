/*
 * Callable that asks the activity's service, if present, to stop the media player.
 */
package com.sylanix.apps.tamil.vikram

internal class StopClickAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.service?.stopMediaPlayer()
    }
}
