package com.sylanix.apps.tamil.vikram

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.animation.Animation
import android.widget.Toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.sylanix.apps.tamil.vikram.dialog.AudioBookMediaPlayerTimerDialog
import com.sylanix.apps.tamil.vikram.services.AudioBookMediaPlayerService

class AudioBookMediaPlayerActivity : Activity() {

    private var service: AudioBookMediaPlayerService? = null
    lateinit var app: VikramApp
    private var serviceIntent: Intent? = null
    private var rewardedAd: RewardedAd? = null
    var poorInternetPopupShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        serviceIntent = Intent(this, AudioBookMediaPlayerService::class.java)

        app = VikramApp.getApp(this)

        if (app.currentStory != null && app.currentCollection != null) {
            MediaPlayerService.currentMediaTitle = app.currentStory!!.collectionName
            MediaPlayerService.currentMediaSubTitle = app.currentStory!!.storyName
            // Started as well as bound, so the service keeps running after this activity unbinds.
            startService(serviceIntent!!)
            bindService(serviceIntent!!, mServiceConnection, Context.BIND_IMPORTANT)
            showLoadingView()
        } else {
            if (!app.isInternetConnected && !app.isReadBookDownloaded(app.currentStory)) ConnectivityUtils.showPopup(
                this, R.string.popup_offline_collection_title,
                R.string.popup_offline_collection_message, PoorInternetPopupHideAction()
            )
            else ConnectivityUtils.showPopup(this, OpenBookToReadFalse())
        }
    }

    private fun openBookToRead(hasUserConfirmed: Boolean) {
        if (app.currentStory != null && app.currentCollection != null) {
            if (hasUserConfirmed) {
                // Free play is turned on only when the user confirmed opening the book from the
                // popup.
                app.isFreePlay = true
                showLoadingView()
                if (service != null) service!!.saveCurrentStory()
            }
            openAnotherActivity(
                this,
                if (app.currentCollection!!.isPoem) PoemsReaderActivity.PoemsReader
                else ReadActivity.BookReader, false
            )
        } else if (!app.isInternetConnected && !app.isReadBookDownloaded(app.currentStory)) ConnectivityUtils.showPopup(
            this, R.string.popup_offline_collection_title, R.string.popup_offline_collection_message,
            PoorInternetPopupHideAction()
        )
        else ConnectivityUtils.showPopup(this, OpenBookToReadFalse())
    }

    private fun showLoadingView() {
        changePageBackgroundColor(R.color.black)
    }

    private fun hideLoadingView() {
        changePageBackgroundColor_()
    }

    /**
     * Runs the given action once the animation ends. Start and repeat events are ignored.
     */
    private class PerformOnClickListener(private val actionToPerform: () -> Unit) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            actionToPerform()
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    }

    private inner class OpenBookToReadTrue : () -> Unit {
        override fun invoke() {
            openBookToRead(true)
        }
    }

    private inner class OpenBookToReadFalse : () -> Unit {
        override fun invoke() {
            openBookToRead(false)
        }
    }

    private inner class PoorInternetPopupHideAction : () -> Unit {
        override fun invoke() {
            poorInternetPopupShowing = false
        }
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder must be a MediaPlayerBinder whose service is an
            // AudioBookMediaPlayerService, or these casts throw ClassCastException.
            this@AudioBookMediaPlayerActivity.service = (service as MediaPlayerService.MediaPlayerBinder).service as AudioBookMediaPlayerService
            this@AudioBookMediaPlayerActivity.service!!.serviceConnected = true
            this@AudioBookMediaPlayerActivity.service!!.setMediaPlayerCallbacks(MediaPlayerServiceCallbackHandler())
            // Invalid means nothing has played yet. Marking it Stop after play() keeps a later
            // reconnect from starting playback again.
            if (this@AudioBookMediaPlayerActivity.service!!.mediaPlayerStatus == MediaPlayerActions.Invalid) {
                this@AudioBookMediaPlayerActivity.service!!.play()
                this@AudioBookMediaPlayerActivity.service!!.mediaPlayerStatus =
                    MediaPlayerActions.Stop
            }
            setSeekBar()
            // While the ad is due and the user is not rewarded, loading the ad takes the place of
            // the reading popups for this connection.
            if (!app.isUserRewarded && adManager.shouldShowRewardedAd()) loadRewardedAd(RewardedAdNoOpAction2)
            else if (!poorInternetPopupShowing && !app.isUserRewarded){

                val isReadBookDownloaded = app.isReadBookDownloaded(app.currentStory)

                if (app.isNotInternetConnected && !isReadBookDownloaded) ConnectivityUtils.showPopup(
                    this@AudioBookMediaPlayerActivity, R.string.popup_offline_collection_title,
                    R.string.popup_offline_collection_message, PoorInternetPopupHideAction()
                )
                else if (app.isNotInternetConnected || isReadBookDownloaded && !app.hasUserSeenTheReadBook)
                    ConnectivityUtils.showPopup(
                        this@AudioBookMediaPlayerActivity, OpenBookToReadTrue()
                    )
                else ConnectivityUtils.showPopup(
                    this@AudioBookMediaPlayerActivity, OpenBookToReadFalse()
                )
            }

            // Set on every connection, so a later reconnect skips the popup branch above unless
            // PoorInternetPopupHideAction has cleared the flag in the meantime.
            poorInternetPopupShowing = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@AudioBookMediaPlayerActivity.service = null
        }
    }

    private object ShowAdAfterChapterAction : () -> Unit {
        override fun invoke() {
            MediaPlayerActions.PlayPause.action()
        }
    }

    private object RewardedAdNoOpAction2 : () -> Unit {
        override fun invoke() {
        }
    }

    private inner class RewardedAdCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // The message depends on whether the reward callback ran before the ad was dismissed.
            showMessage(
                if (app.isUserRewarded) "வெற்றி"
                else "தோல்வியடைந்தது",

                if (app.isUserRewarded) "அடுத்த 12 மணி நேரத்திற்கு நீங்கள் எந்த ஒரு தடையும் இல்லாமல் எங்களது ஆடியோக்களை கேட்டு மகிழலாம். நன்றி!"
                else "அன்புடன் தங்கள் இணையத்தை சரி பார்க்கவும் அல்லது சிறிது நேரம் கழித்து மீண்டும் முயற்சி செய்யவும்.") {}
            hideLoadingView()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            showMessage("மன்னிக்கவும்!"
                    , "சிறிது நேரம் கழித்து மீண்டும் முயற்சி செய்யவும்.") {}
            hideLoadingView()
            // A failed show never grants the reward, so the flag is reset and the ad dropped.
            app.isUserRewarded = false
            rewardedAd = null
        }

        override fun onAdShowedFullScreenContent() {
            rewardedAd = null
        }
    }

    private fun loadRewardedAd(rewardAction: () -> Unit) {

        // A held ad skips loading and runs the action at once. The field is cleared once an ad
        // shows, so the next call loads a fresh one.
        if (rewardedAd == null) {

            showLoadingView()

            RewardedAd.load(
                this,
                getString(R.string.admob_rewarded_ad_id),
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    // The action still runs when loading fails, so the caller's flow goes on
                    // without a reward.
                    override fun onAdFailedToLoad(p0: LoadAdError) {
                        rewardAction.invoke()
                        rewardedAd = null
                        hideLoadingView()
                    }

                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        rewardedAd!!.fullScreenContentCallback =
                            RewardedAdCallback()
                        // The reward callback records the reward time and flag before running the
                        // action. If it never fires, isUserRewarded keeps its old value, and the
                        // dismissal message reads it.
                        rewardedAd!!.show(this@AudioBookMediaPlayerActivity) {
                            app.setRewardedAdTime()
                            app.isUserRewarded = true
                            rewardAction.invoke()
                        }
                    }
                }
            )
        } else rewardAction.invoke()
    }

    private fun timerSetAction(dialog: AudioBookMediaPlayerTimerDialog):
            () -> Unit {

        // hours and minutes picked in the dialog, in milliseconds
        return { val inputMills = (dialog.inputHrs * 60 + dialog.inputMins) * 60 * 1000
            // Only a zero or negative total is refused here.
            if (inputMills <= 0) showMessage(
                    "மன்னிக்கவும்!",
                    "குறைந்தது 2 நிமிடத்தைத் தேர்வுசெய்க.") {}
            else {
                try {
                    // With no bound service the timer is not set and no toast is shown.
                    if (service != null) {
                        // The elapsed count is reset so a timer that was already running starts
                        // again from zero.
                        service!!.ongoingTimerTime = 0
                        service!!.timerActive = true
                        service!!.timerEndTime = inputMills
                        showTimerView()
                        Toast.makeText(
                            applicationContext,
                            "மீடியா பிளேயர் இன்னும் ${inputMills / (60 * 1000)} நிமிடத்தில் நிறுத்தப்பட்டு விடும்.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    log(e.toString())
                }
            }
        }
    }

    override fun onDestroy() {
        unbindService(mServiceConnection)
        super.onDestroy()
    }
}
