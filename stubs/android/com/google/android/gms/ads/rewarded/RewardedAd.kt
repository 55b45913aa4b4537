// Stand-in for Google Mobile Ads' rewarded ad (see ../Ads.kt): showing it grants the reward
// before the dismissal.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StandInFullScreenAd

class RewardItem(val amount: Int, val type: String)

class RewardedAd private constructor() : StandInFullScreenAd() {

    /**
     * Grants a fixed 1 "reward" and dismisses at once, while the real ad waits for the user.
     */
    fun show(activity: Activity, rewardListener: OnUserEarnedRewardListener) =
        showStandIn { rewardListener.onUserEarnedReward(RewardItem(1, "reward")) }

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            answerLoad(RewardedAd()) { loadCallback.onAdLoaded(it) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
