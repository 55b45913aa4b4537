/*
 * Rewarded users go straight to the previous chapter; others see an interstitial first, and its
 * callback then plays the previous chapter.
 */
package com.sylanix.apps.tamil.vikram

internal class PreviousChapterClickAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        if (activity.app.isUserRewarded) {
            activity.service?.playPreviousChapter()
        } else {
            activity.postAdShowAction = PreviousChapterAdShownAction(activity)
            activity.loadInterstitialAd()
        }
    }
}
