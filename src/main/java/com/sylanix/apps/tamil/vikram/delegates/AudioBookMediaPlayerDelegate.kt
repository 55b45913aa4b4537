/*
 * Callbacks through which playback code asks the player screen to refresh its buttons, times,
 * buffering, timer, chapter list and ads.
 */
package com.sylanix.apps.tamil.vikram.delegates

interface AudioBookMediaPlayerDelegate {
    fun updatePlayButton()
    fun updateOnGoingTime()
    fun updateTotalTime()
    fun updatePlaybackSpeedButton()
    fun updateBufferingStatus(milliSeconds: Int)
    fun scrollRvToPosition()
    fun updateTimerStatus()
    fun showToast(message: String)
    fun showAdAfterChapter()
    fun setChaptersRv()
}
