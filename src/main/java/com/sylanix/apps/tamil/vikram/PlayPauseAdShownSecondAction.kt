/*
 * After-ad callable that toggles playback on the activity's service, when one exists.
 */
package com.sylanix.apps.tamil.vikram

internal class PlayPauseAdShownSecondAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.service?.playOrPauseMedia()
    }
}
