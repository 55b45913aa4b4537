package com.sylanix.apps.tamil.vikram

internal class PlaybackSpeedClickAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    /**
     * Only an exact stored 1.0 gives 1.15; any other value, for example 1.5, resets to 1.0.
     */
    override fun invoke() {
        // Toggles between normal speed and slightly faster playback
        activity.service?.setPlaybackSpeed(if (activity.app.audioBookMediaPlayerPlaybackSpeed == 1.0f) 1.15f else 1.0f)
    }
}
