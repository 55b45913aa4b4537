/*
 * Post-ad action that moves playback to the next chapter when a service exists.
 */
package com.sylanix.apps.tamil.vikram

internal class NextChapterAdShownAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.service?.playNextChapter()
    }
}
