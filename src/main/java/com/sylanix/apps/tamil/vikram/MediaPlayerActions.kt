package com.sylanix.apps.tamil.vikram

/**
 * Each action names both the notification intent's action and the "MediaPlayerActionKeyValue"
 * extra that the service reads.
 */
enum class MediaPlayerActions {
    PlayPause, Stop, PlayNext, PlayPrevious, ServiceBind;

    fun action(): String = "com.sylanix.apps.tamil.vikram.$name"
}
