/*
 * Full-screen ad callback that sends both outcomes, failing to show and being dismissed, down the
 * same path: hide the activity's loading view, then run whatever action the activity holds in
 * postAdShowAction at that moment.
 */
package com.sylanix.apps.tamil.vikram

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialFullScreenCallback(private val activity: AudioBookMediaPlayerActivity) : FullScreenContentCallback() {
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        super.onAdFailedToShowFullScreenContent(adError)
        activity.hideLoadingView()
        // Running the action on failure too lets the user's request go ahead without the ad.
        activity.postAdShowAction.invoke()
    }

    override fun onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent()
        activity.hideLoadingView()
        activity.postAdShowAction.invoke()
    }

}
