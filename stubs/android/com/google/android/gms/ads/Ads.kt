// Stand-in for Google Mobile Ads (not served by the registries here; an ad network isn't rebuilt).
// Only the members the app calls. No ad content, no network: loads and shows answer through their
// callbacks on the main thread after the caller returns, as the real SDK does.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper
import android.util.Log

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

/**
 * Shared by the stand-in ad formats: the callback set when the ad is shown gets "shown", then
 * whatever the format adds, then "dismissed".
 */
abstract class StandInFullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun showStandIn(duringAd: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            Log.i("Ads", "${javaClass.simpleName} shown")
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            duringAd()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        internal fun <T> answerLoad(ad: T, onLoaded: (T) -> Unit) {
            Handler(Looper.getMainLooper()).post { onLoaded(ad) }
        }
    }
}
