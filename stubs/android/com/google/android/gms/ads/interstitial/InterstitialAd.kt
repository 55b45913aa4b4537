// Stand-in for Google Mobile Ads' interstitial ad (see ../Ads.kt).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StandInFullScreenAd

class InterstitialAd private constructor() : StandInFullScreenAd() {

    fun show(activity: Activity) = showStandIn {}

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            // Loading always succeeds here, while the real SDK may call onAdFailedToLoad instead.
            answerLoad(InterstitialAd()) { loadCallback.onAdLoaded(it) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
