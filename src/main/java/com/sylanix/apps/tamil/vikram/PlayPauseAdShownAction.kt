/*
 * Post-ad action that toggles play or pause, doing nothing if the service is null.
 */
package com.sylanix.apps.tamil.vikram

internal class PlayPauseAdShownAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.service?.playOrPauseMedia()
    }
}
