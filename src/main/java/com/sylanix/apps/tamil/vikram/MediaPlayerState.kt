/*
 * The four phases media playback can be in, before and after starting.
 */
package com.sylanix.apps.tamil.vikram

enum class MediaPlayerState {
    NotStarted, Buffering, Playing, Paused
}
