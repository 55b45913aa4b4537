/*
 * Rewarded users go straight to the next chapter; others first get an interstitial, and its
 * callback then plays the next chapter.
 */
package com.sylanix.apps.tamil.vikram

internal class NextChapterClickAction(private val activity: AudioBookMediaPlayerActivity) : () -> Unit {
    override fun invoke() {
        if (activity.app.isUserRewarded) {
            activity.service?.playNextChapter()
        } else {
            activity.postAdShowAction = NextChapterAdShownAction(activity)
            activity.loadInterstitialAd()
        }
    }
}
