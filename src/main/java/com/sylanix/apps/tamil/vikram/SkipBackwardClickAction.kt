package com.sylanix.apps.tamil.vikram

internal class SkipBackwardClickAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        // true selects backward; nothing happens while the service is null.
        activity.service?.skipForwardOrBackward(true)
    }
}
