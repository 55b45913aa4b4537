/*
 * Play/pause handler: during an app-wide ad break it shows an interstitial and toggles playback
 * only afterwards; otherwise it toggles at once.
 */
package com.sylanix.apps.tamil.vikram

internal class PlayPauseClickAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        if (activity.app.isAdBreak) {
            // Cleared before loading, so the next tap finds false and toggles directly.
            activity.app.isAdBreak = false
            activity.postAdShowAction = PlayPauseAdShownAction(activity)
            activity.loadInterstitialAd()
        } else {
            activity.service?.playOrPauseMedia()
        }
    }
}
