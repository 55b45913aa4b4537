/*
 * Second play/pause handler: an ad-break flag routes the tap through an interstitial whose
 * callback toggles playback; otherwise it toggles immediately.
 */
package com.sylanix.apps.tamil.vikram

internal class PlayPauseSecondClickAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        if (activity.app.isAdBreak) {
            // Reset first so a repeat tap skips the ad.
            activity.app.isAdBreak = false
            activity.postAdShowAction = PlayPauseAdShownSecondAction(activity)
            activity.loadInterstitialAd()
        } else {
            activity.service?.playOrPauseMedia()
        }
    }
}
