/*
 * Post-ad action that moves playback to the previous chapter when a service exists.
 */
package com.sylanix.apps.tamil.vikram

internal class PreviousChapterAdShownAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.service?.playPreviousChapter()
    }
}
