package com.sylanix.apps.tamil.vikram

internal class SkipForwardClickAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        // false selects forward; the skip length is not chosen here.
        activity.service?.skipForwardOrBackward(false)
    }
}
