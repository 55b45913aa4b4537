/*
 * Callable that, when invoked, finishes the activity it holds, closing that screen.
 */
package com.sylanix.apps.tamil.vikram

internal class DownloadFileFinishAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
