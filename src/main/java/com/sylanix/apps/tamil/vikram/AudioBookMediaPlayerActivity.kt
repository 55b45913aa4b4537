/*
 * Runs the audiobook player screen. It starts and binds AudioBookMediaPlayerService, then redraws
 * the play state, times, chapter list and sleep timer whenever the service calls back through the
 * delegate methods. After onCreate wires the views, onServiceConnected registers this activity as
 * the service callback and calls checkForBookAvailability. That method either downloads the book
 * archive or goes straight to performLaunchActions, which reads the launching intent to decide
 * what the service should play. For users who are not rewarded, a chapter change first loads an
 * interstitial ad, and postAdShowAction holds the step to run afterwards. The service reference
 * stays null until the connection exists, so every service-driven update is a no-op before then
 * and after a disconnect.
 */
package com.sylanix.apps.tamil.vikram

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.vikram.data.ChapterData
import com.sylanix.apps.tamil.vikram.delegates.AudioBookMediaPlayerChapterDelegate
import com.sylanix.apps.tamil.vikram.delegates.AudioBookMediaPlayerDelegate
import com.sylanix.apps.tamil.vikram.dialog.AudioBookMediaPlayerTimerDialog
import com.sylanix.apps.tamil.vikram.services.AudioBookMediaPlayerService
import com.sylanix.apps.tamil.vikram.view.AudioBookMediaPlayerAdapter
import kotlinx.android.synthetic.main.activity_audio_book_media_player.*

class AudioBookMediaPlayerActivity : AppCompatActivity(),
    AudioBookMediaPlayerChapterDelegate, ServiceConnection,
    AudioBookMediaPlayerDelegate {

    // Created in onCreate and used there to log one event when the screen opens.
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * A selective variable to perform an action after an interstitial ad.
     */
    internal var postAdShowAction: () -> Unit = {}

    // Shared application object that holds the flags read here, including isUserRewarded,
    // isAdBreak and the playback speed, so they outlive this activity.
    internal val app: ReaderApplication by lazy { application as ReaderApplication }
    // Set when an interstitial finishes loading and cleared when loading fails. The ad is shown at
    // once, so this is only a reference to the most recent one.
    private var interstitialAd: InterstitialAd? = null
    // Stays null until the load started in onCreate completes. RewardedAdCallback sets it back to
    // null once the ad shows or fails to show, and showRewardedAd takes a null value to mean no ad
    // is available.
    var rewardedAd : RewardedAd? = null
    // True while the user drags the seek bar thumb. updateOnGoingTime then skips writing service
    // progress, so the periodic updates do not pull the thumb away from the finger.
    var seekbarTouched = false
    // Index into service.chapters of the chapter row tapped most recently.
    private var adapterPosition: Int = 0
    // Null until onServiceConnected assigns it and again after onServiceDisconnected. Most
    // callbacks wrap it in let, so they do nothing in those windows.
    var service: AudioBookMediaPlayerService? = null
    // Built once in onCreate with the ServiceBind action extra. The same intent is used both to
    // bind and to start the service.
    lateinit var serviceIntent: Intent
    // Set by scrollRvToPosition and cleared only when the chapter list goes idle. While it is
    // true, onScrolled does not collapse the bottom sheet, so a programmatic scroll does not look
    // like a user gesture.
    var isRVScrolledBySmoothScroller = false

    // Assigned in openBottomSheet, which onCreate runs before any service connection. The scroll
    // listener added in setChaptersRv reads it, so that order must stay.
    private lateinit var bottomSheetBehaviour: BottomSheetBehavior<CoordinatorLayout>

    /**
     * While paused some methods must not execute.
     */
    private var isPaused = false

    // Started when buffering begins and cancelled when buffering stops. Only if buffering lasts
    // the full 10 seconds does onFinish raise the poor connection popup.
    lateinit var poorInternetAlertTimer: CountDownTimer
    // Stops the timer from stacking several popups. PoorInternetPopupHideAction clears it when the
    // popup's OK button is pressed.
    var isPoorInternetPopupShowing = false

    // Wires all views first, before the service connects. The service-dependent work waits for
    // onServiceConnected, which always arrives after this method returns.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_book_media_player)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(firebaseAnalytics, "Audio_Book")

        // The ServiceBind action extra tells the service that it was reached from this screen.
        serviceIntent = Intent(this, AudioBookMediaPlayerService::class.java)
        serviceIntent.putExtra(
            "MediaPlayerActionKeyValue", MediaPlayerActions.ServiceBind.action()
        )

        // The explicit start below keeps the service running after onDestroy unbinds.
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)

        // From API 26, apps in the background may not start ordinary services, so
        // startForegroundService is used there. The service must then promote itself to the
        // foreground on its own.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            startForegroundService(serviceIntent)

        } else {

            startService(serviceIntent)

        }

        // Initialize the Rewarded Ad instance during launch.
        if (!app.isUserRewarded) {
            // The ad is preloaded only for users without an active reward, so the Break Free
            // button can show it immediately.
            val adRequest = AdRequest.Builder().build()

            RewardedAd.load(this, adIdRewarded, adRequest, object : RewardedAdLoadCallback() {
                // A failed load leaves rewardedAd null, and showRewardedAd then shows its retry
                // message.
                override fun onAdFailedToLoad(adError: LoadAdError) {}

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    // The rewarded ad is loaded only once in onCreate and dropped once shown.
                    // A second Break Free tap on this screen gets the "try later" message.
                    rewardedAd?.fullScreenContentCallback = RewardedAdCallback()
                }
            })
        }

        // Runs before the service connects, so the Break Free views already match the stored
        // reward state on first draw.
        showOrHideRewardView()

        // Forces the light theme for the whole app, not only for this screen.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )

        openBottomSheet()

        // verticalOffset is 0 when the app bar is fully expanded and grows more negative as it
        // collapses. With a trigger of 300 and an offset of -260 the sum is 40, which is at most
        // 50, so the solid scrim and the compact action bar appear.
        view_app_bar_layout.addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->

                if (verticalOffset + view_media_player_layout_collapsing_toolbar.scrimVisibleHeightTrigger <= 50) {

                    view_media_player_layout_collapsing_toolbar.setContentScrimResource(R.color.colorPrimary)

                    view_media_player_action_bar.visibility = View.VISIBLE

                } else {

                    view_media_player_action_bar.visibility = View.INVISIBLE

                }

            })

        // Each click listener below calls into a method of this class, and the ones that need the
        // service check for null inside.
        book_audio_menu_bookmark.setOnClickListener {

            bookmarkAudio()

        }

        toolbar_break_free_layout.setOnClickListener {

            showRewardedAd()

        }

        book_audio_menu_nav_back.setOnClickListener {

            onBackPressed()

        }

        // If audio is playing, the user is asked whether to keep listening while reading. The
        // answer selects OpenBookToReadTrue or OpenBookToReadFalse. Otherwise the reader opens
        // directly at the current chapter.
        book_audio_menu_read_book.setOnClickListener {

            service?.let {

                if (it.mediaPlayerState == MediaPlayerState.Playing) {

                    askUser(
                        "தேர்வு செய்யவும்",
                        "கேட்கும் ஆடியோவுடன் தொடர்ந்து படிக்க விரும்புகிறீர்களா?",
                        Pair("ஆம்", OpenBookToReadTrue()),
                        Pair("இல்லை", OpenBookToReadFalse())
                    )

                } else {

                    // PageId 0 opens the reader at the first page of the chapter the service is
                    // currently on.
                    val intent = Intent(this, BookReaderActivity::class.java)
                    intent.putExtra("BookId", it.bookId)
                    intent.putExtra("SectionId", it.currentChapterData.sectionId)
                    intent.putExtra("ChapterId", it.currentChapterData.chapterId)
                    intent.putExtra("PageId", 0)

                    // The application must hold this book's data before BookReaderActivity starts.
                    app.setBookData(it.bookId)

                    startActivity(intent)

                }
            }
        }

        // The 1000 ms tick does nothing. Only the 10-second finish matters.
        poorInternetAlertTimer = object : CountDownTimer(10000, 1000) {

            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {

                // The popup is skipped while the activity is paused or while another one is still
                // open.
                if (!isPoorInternetPopupShowing && !isPaused) {

                    isPoorInternetPopupShowing = true

                    runOnUiThread {

                        showMessage(
                            "காத்திருக்கவும்!",
                            "அன்புடன் தங்கள் இணையத்தை சரி பார்க்கவும் அல்லது சிறிது நேரம் கழித்து மீண்டும் முயற்சி செய்யவும்.",
                            okButtonCallback = PoorInternetPopupHideAction()
                        )

                    }
                }
            }
        }
    }

    // The BookId extra defaults to the service's current book, so an intent without it is treated
    // as the book already loaded. Both service!! dereferences rely on the only call coming from
    // onServiceConnected, after the service field has been assigned.
    private fun checkForBookAvailability() {

        val bookId = intent.getIntExtra("BookId", service!!.bookId)

        // A different book plays from local files only if its JSON file exists under
        // filesDir/<bookId> and its id is also in downloadedAudioBookIds. If either check fails, a
        // download starts.
        if (bookId != service!!.bookId) {

            // Check for the Downloaded Book availability.
            if (app.hasLocalAssetFile(
                    "${filesDir.absolutePath}/$bookId", "$bookId.json"
                ) && app.downloadedAudioBookIds.contains(bookId)
            ) {

                performLaunchActions(bookId)

            } else {

                downloadFile()

            }

        } else {

            performLaunchActions(bookId)

        }
    }

    // Reached only from the read-book dialog, which appears while audio is playing. With
    // isContinue false, playOrPauseMedia toggles playback and so pauses it before the reader
    // opens. With true, playback continues.
    internal fun openBookToRead(isContinue: Boolean) {

        service?.let {

            if (!isContinue) {

                it.playOrPauseMedia()

            }

            val intent = Intent(this, BookReaderActivity::class.java)
            intent.putExtra("BookId", it.bookId)
            intent.putExtra("SectionId", it.currentChapterData.sectionId)
            intent.putExtra("ChapterId", it.currentChapterData.chapterId)
            intent.putExtra("PageId", 0)

            app.setBookData(it.bookId)

            startActivity(intent)

        }
    }

    /**
     * Download the audio book file and update the shelves once it is done.
     */
    private fun downloadFile() {

        val bookData = app.audioBookData

        bookData?.let {

            // downloadSize is multiplied by 1024 before it is passed on. The first lambda runs on
            // success and the second on failure.
            downloadUpdatedAudioZipFile(this,
                "${it.id}.zip", "${it.id}", it.downloadSize * 1024, getString(R.string.please_wait), getString(
                    R.string.book_download_message), "https://books-cdn.example/books/store/tamil/${it.id}.zip", {
                        // A book that is already on the shelf keeps its shelf entry. The audio
                        // shelf entry is replaced in every case, and launch actions follow.
                        if (!app.shelfBookIds.contains(it.id)) {

                            // Update / Replace the new downloaded book data.
                            updateShelf(app, bookData)

                            app.bookDownloaded(it.id)

                        }

                    // Update / Replace the new downloaded Audiobook data.
                    updateAudioShelf(app, it)

                    performLaunchActions(it.id)

            }, {

                // On failure, DownloadFileFinishAction runs when the message is acknowledged.
                showMessage("மன்னிக்கவும்!", "சிறிது நேரம் கழித்து முயற்சி செய்யவும்", okButtonCallback = DownloadFileFinishAction(this))

            })

        }
    }

    /**
     * Show the rewarded ad.
     */
    private fun showRewardedAd() {

        // Works only with the ad preloaded in onCreate. Without one, the user sees a retry message
        // and the reward flag is cleared.
        if (rewardedAd != null) {

            // The loading view hides the player until the user answers the dialog. The decline
            // branch and RewardedAdCallback are what restore the player.
            showLoadingView()

            askUser("அன்பார்ந்த வாடிக்கையாளர்களே!", "அடுத்த 12 மணி நேரத்திற்கு எந்த வித விளம்பரமும் இன்றி ஆடியோவை கேட்டு மகிழ பின்வரும் விளம்பரத்தை ஒரு முறை பாருங்கள்", Pair("சம்மதம்", {

                // Stop the Audio Player before opening the ad.
                service?.let {

                    // The player is stopped only if it was ever started, so the ad does not play
                    // over the audio.
                    if (it.mediaPlayerState != MediaPlayerState.NotStarted) {

                        it.stopMediaPlayer()

                    }
                }

                rewardedAd?.let {

                    // The reward lambda runs when the user earns the reward, before the ad is
                    // dismissed. RewardedAdCallback therefore sees isUserRewarded already true
                    // when it picks its success message.
                    it.show(this@AudioBookMediaPlayerActivity) {

                        // Clearing isAdBreak together with setting the reward flag and timestamp
                        // hides the Break Free views right away.
                        app.isAdBreak = false

                        app.isUserRewarded = true

                        app.setRewardedTimeStamp()

                        showOrHideRewardView()

                    }
                }

            }), Pair("வேண்டாம்", {

                    // Declining shows an informational note, restores the player view and records
                    // that no reward was granted.
                    showMessage(
                        "குறிப்பு",
                        "தாங்கள் எப்போது வேண்டும் என்றாலும் இந்த Break Free பட்டனை அழுத்துவதின் மூலம் எங்கள் ஆடியோக்களை எந்த விதத் தடையும் இல்லாமல் நீங்கள் விரும்பும் நேரத்தில் கேட்டு மகிழலாம். நன்றி"
                    ) {}

                    hideLoadingView()

                    app.isUserRewarded = false

                }), false)

        } else {

            showMessage("மன்னிக்கவும்!", "சிறிது நேரம் கழித்து முயற்சி செய்யவும்") {}

            hideLoadingView()

            app.isUserRewarded = false

        }
    }

    /**
     * Show or hide the Reward view based on the
     * status of [ReaderApplication.isUserRewarded].
     */
    private fun showOrHideRewardView() {

        // A rewarded user sees neither Break Free entry point. Otherwise both are shown, and the
        // banner view also gets a click listener that opens the rewarded ad.
        if (app.isUserRewarded) {

            view_media_player_remove_ads_view.visibility =  View.GONE

            toolbar_break_free_layout.visibility = View.GONE

        } else {

            view_media_player_remove_ads_view.visibility =  View.VISIBLE

            toolbar_break_free_layout.visibility = View.VISIBLE

            view_media_player_remove_ads_view.setOnClickListener {

                showRewardedAd()

            }
        }
    }

    /**
     * Perform launch action as per the action received from local intent.
     */
    private fun performLaunchActions(bookId: Int) {

        // The MediaPlayerIntentFrom extra selects one of three start modes. A missing or
        // unrecognised value plays nothing.
        when (intent.getStringExtra("MediaPlayerIntentFrom")) {
            "IntentFromBookMark" -> {

                // Section and chapter default to 1, and the resume time defaults to 0 ms.
                val sectionId = intent.getIntExtra("SectionId", 1)
                val chapterId = intent.getIntExtra("ChapterId", 1)
                val lastPlayedTiming = intent.getIntExtra("MediaPlayerLastPlayedTiming", 0)

                service?.let {

                    // The saved resume time is used only when the player has never started. An
                    // already running player switches chapters and starts from 0.
                    if (it.mediaPlayerState == MediaPlayerState.NotStarted) {

                        it.initMediaData(
                            bookId,
                            sectionId,
                            chapterId,
                            lastPlayedTiming
                        )

                    } else {

                        it.playNewChapter(bookId, sectionId, chapterId, 0)

                    }

                }

            }
            "IntentFromLaunch" -> {

                // The stored value is read as section-chapter-timing. For example, "2-5-120000"
                // resumes section 2, chapter 5 at 120000 ms.
                val ongoingAudioBookTiming: String? = app.getAudioBookLastTiming(
                    bookId
                )

                // A missing stored value makes the !! below throw. A value with fewer than three
                // parts throws an index error, and a non-numeric part throws
                // NumberFormatException.
                val ongoingAudioBookTimingArray: List<String>? = ongoingAudioBookTiming?.split(
                    "-"
                )

                service?.let {

                    it.initMediaData(
                        bookId,
                        ongoingAudioBookTimingArray!![0].toInt(),
                        ongoingAudioBookTimingArray[1].toInt(),
                        ongoingAudioBookTimingArray[2].toInt()
                    )

                }

            }
            "IntentFromBookReader" -> {

                val sectionId = intent.getIntExtra("SectionId", 1)
                val chapterId = intent.getIntExtra("ChapterId", 1)

                // A chapter opened from the reader plays only if its metadata reports a positive
                // duration. Otherwise the user is told there is no audio, and the screen finishes
                // when the message is acknowledged.
                if (isAudioChapter(bookId, sectionId, chapterId)) {

                    service?.let {

                        it.playNewChapter(bookId, sectionId, chapterId, 0)

                    }

                } else {

                    showMessage(
                        "மன்னிக்கவும்",
                        "இந்த அத்தியாயத்திற்கு ஆடியோ இல்லை",
                        false,
                        {finish()}
                    )

                }
            }
        }
    }

    /**
     * Check for the availability of the audio chapter.
     */
    private fun isAudioChapter(bookId: Int, sectionId: Int, chapterId: Int): Boolean {

        // Both lookups use first, so a section or chapter id that is not in the metadata throws
        // NoSuchElementException instead of returning false.
        val audioBookMeta = app.loadAudioBookMeta(bookId)

        val audioSectionMeta = audioBookMeta.sections.first { it.id == sectionId }

        val audioChapterData = audioSectionMeta.audioChapters.first { it.chapterId == chapterId }

        return audioChapterData.chapterDuration > 0
    }

    /**
     * Mostly used to load an Interstitial ad.
     */
    internal fun loadInterstitialAd() {

        /**
         * Pause the playing audio for the duration of the ad.
         */
        service?.let {

            // Only an actively playing player is paused. A buffering or stopped one is left as it
            // is.
            if (it.mediaPlayerState == MediaPlayerState.Playing) {

                it.pauseMediaPlayer()

            }
        }

        // The loading view covers the player until the ad closes or fails to load.
        showLoadingView()

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {

                interstitialAd = ad

                // The ad is shown as soon as it loads. InterstitialFullScreenCallback receives the
                // later full-screen events.
                ad.show(this@AudioBookMediaPlayerActivity)

                ad.fullScreenContentCallback = InterstitialFullScreenCallback(this@AudioBookMediaPlayerActivity)

            }

            // When the load fails, the pending postAdShowAction still runs, so the chapter change
            // or other step the ad was gating still happens.
            override fun onAdFailedToLoad(adError: LoadAdError) {

                interstitialAd = null

                hideLoadingView()

                postAdShowAction()

            }
        })
    }

    // The loading layout and the root layout are always toggled as a pair, so exactly one of them
    // is visible.
    private fun showLoadingView() {

        audio_book_media_player_loading_layout.visibility = View.VISIBLE

        audio_book_media_player_root_layout.visibility = View.GONE

    }

    internal fun hideLoadingView() {

        audio_book_media_player_loading_layout.visibility = View.GONE

        audio_book_media_player_root_layout.visibility = View.VISIBLE

    }

    // Builds one record of seven fields joined with "~" (book id, book name, section id, section
    // name, chapter id, chapter name, timing). Records are joined with "~~" and saved under
    // PrefAudioBookmarks.
    private fun bookmarkAudio() {

        service?.let {

            val audioDetails: String = it.bookId.toString() + "~" +
                    it.getCurrentPlayingAudioBookName() + "~" +
                    it.currentChapterData.sectionId + "~" +
                    it.getCurrentPlayingAudioBookSectionName() + "~" +
                    it.currentChapterData.chapterId + "~" +
                    it.getCurrentPlayingAudioBookChapterName() + "~" +
                    it.currentTiming

            val settings: SharedPreferences = this.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

            val currentBookmarks: String = settings.getString("PrefAudioBookmarks", "")!!

            var newBookMarks = ""

            // Empty preferences split into one empty element, so the else branch stores the new
            // record alone. From 0 to 10 stored records, the new one is appended. With 11, index
            // 10 is overwritten, so the list never grows past 11.
            currentBookmarks.let { oldBookmarks ->

                val allBookMarks: MutableList<String> = oldBookmarks.trim().split("~~").toMutableList()

                if (allBookMarks.size > 10) {

                    // Once more than 10 bookmarks exist, the 11th one gets replaced.
                    allBookMarks[10] = audioDetails

                    for (index in allBookMarks.indices) {

                        newBookMarks += if (index == 0) allBookMarks[index] else "~~" + allBookMarks[index]

                    }
                } else {

                    newBookMarks = oldBookmarks.trim() + if (oldBookmarks.trim().isNotEmpty()) "~~$audioDetails" else audioDetails

                }
            }

            val editor: SharedPreferences.Editor = settings.edit()

            // Each replace turns every double space into a single one, and three passes shrink
            // runs of up to 8 spaces. For example, 8 spaces become 4, then 2, then 1.
            editor.putString("PrefAudioBookmarks", newBookMarks.replace("  ", " ").replace("  ", " ").replace("  ", " "))

            editor.apply()

            showMessage(
                "Bookmarks", "The Audio has been added to your favorites list.", okButtonCallback = BookmarkAudioNoOpAction
            )
        }
    }

    /**
     * Open the bottom sheet part of the scrollable view for the Media
     * Player. The bottom sheet will hide and show based the drag movement
     * on the [R.id.view_media_player_chapters_rv].
     */
    private fun openBottomSheet() {

        // Assign the Behaviour property on the Bottom Sheet element.
        bottomSheetBehaviour = BottomSheetBehavior.from(bottom_sheet)

        // Define that the Bottom Sheet cannot be hidden.
        bottomSheetBehaviour.isHideable = false

        // Set the initial state of the Bottom Sheet.
        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED

        // The secondary play/pause button is visible only while the sheet is collapsed, because
        // the main button is out of view then. Other states leave it as it was.
        bottomSheetBehaviour.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {

                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {

                        view_play_pause_secondary_img_view.visibility = View.VISIBLE

                    }

                    BottomSheetBehavior.STATE_EXPANDED -> {

                        view_play_pause_secondary_img_view.visibility = View.GONE

                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

        // Listeners are attached here, so they exist before the service connects. Their actions
        // look up the service when they run.
        initOnClickListeners()
    }

    /**
     * Initialize all the listener of the views.
     */
    private fun initOnClickListeners() {

        // Each control plays the button_click animation first. performOnClick runs the action only
        // when the animation ends.
        view_play_pause_img_view.setOnClickListener {

            performOnClick(view_play_pause_img_view, PlayPauseClickAction(this))
        }

        view_play_pause_secondary_img_view.setOnClickListener {

            performOnClick(view_play_pause_secondary_img_view, PlayPauseSecondClickAction(this))

        }

        // The time label follows progress from both user drags and service updates. The service
        // seeks only once, when the thumb is released.
        view_media_player_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                view_media_player_current_time_txt_view.text = progress.milliSecondsToMinutesAndSeconds()

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seekbarTouched = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekbarTouched = false

                service?.seekTo(seekBar?.progress)

            }

        })

        // Below API 23 the speed button is replaced by a stop button. From API 23 the speed button
        // is shown and its icon is set from the saved speed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

            // Hide the Playback speed changer image view.
            view_playback_speed_img_view.visibility = View.GONE

            // Show the Stop image button for android versions
            // that does not support Playback speed.
            view_stop_img_view.visibility = View.VISIBLE

            view_stop_img_view.setOnClickListener {

                performOnClick(view_stop_img_view, StopClickAction(this))

            }

        } else {

            // Show the Playback speed changer image view.
            view_playback_speed_img_view.visibility = View.VISIBLE

            // Hide the Stop image button for android versions
            // that does support Playback speed.
            view_stop_img_view.visibility = View.GONE

            updatePlaybackSpeedButton()

            view_playback_speed_img_view.setOnClickListener {

                performOnClick(view_playback_speed_img_view, PlaybackSpeedClickAction(this))

            }
        }

        view_30s_bw_img_view.setOnClickListener {

            performOnClick(view_30s_bw_img_view, SkipBackwardClickAction(this))

        }

        view_30s_fw_img_view.setOnClickListener {

            performOnClick(view_30s_fw_img_view, SkipForwardClickAction(this))

        }

        // The timer opens its dialog through TimerAnimationListener instead of performOnClick, but
        // it also waits for the click animation.
        view_timer_linear_layout.setOnClickListener {

            val buttonClickAnimation = AnimationUtils.loadAnimation(
                this@AudioBookMediaPlayerActivity, R.anim.button_click
            )

            buttonClickAnimation.setAnimationListener(TimerAnimationListener(this))

            view_timer_linear_layout.startAnimation(buttonClickAnimation)

        }

        view_previous_img_view.setOnClickListener {

            performOnClick(view_previous_img_view, PreviousChapterClickAction(this))

        }

        view_next_img_view.setOnClickListener {

            performOnClick(view_next_img_view, NextChapterClickAction(this))

        }
    }

    // The dialog callback dismisses the dialog before applying the chosen duration, so any
    // validation message shows on its own.
    internal fun showTimerInputDialog() {

        val dialog = AudioBookMediaPlayerTimerDialog(
            this@AudioBookMediaPlayerActivity
        )

        dialog.show()

        dialog.setDialog {

            dialog.dismiss()

            timerSetAction(dialog).invoke()

        }

    }

    // Does nothing without a service. The progress bar max is the timer length in milliseconds,
    // and updateTimerStatus fills it.
    internal fun showTimerView() {

        service?.let {

            view_timer_image_view.visibility = View.GONE

            view_timer_progress.visibility = View.VISIBLE

            view_timer_time_remaining_txt.visibility = View.VISIBLE

            view_timer_progress.max = it.timerEndTime

        }
    }

    /**
     * Called when the service is connected through the bind made in [onCreate].
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

        // The cast only works for the service's own MyBinder. Any other binder throws
        // ClassCastException.
        val binder: AudioBookMediaPlayerService.MyBinder =
            service as AudioBookMediaPlayerService.MyBinder

        this.service = binder.getServices()

        // The callback is registered first, so service events raised by the launch actions reach
        // this activity.
        this.service!!.let { audioService ->

            audioService.setCallback(this)

            /**
             * Make sure the assets file is available in the device, if not then it
             * starts downloading it and once it is done [performLaunchActions] gets called.
             * Else [performLaunchActions] is called directly.
             */
            checkForBookAvailability()

            // The service may already have a timer running from an earlier visit to this screen.
            // The timer views are restored from its state.
            if (audioService.timerActive) {

                view_timer_progress.visibility = View.VISIBLE
                view_timer_time_remaining_txt.visibility = View.VISIBLE
                view_timer_image_view.visibility = View.GONE

                view_timer_progress.max = audioService.timerEndTime

            } else {

                view_timer_progress.visibility = View.GONE
                view_timer_time_remaining_txt.visibility = View.GONE
                view_timer_image_view.visibility = View.VISIBLE

            }

            // The adapter must exist before scrollRvToPosition can scroll to the current chapter.
            // After that, the controls are refreshed from the service's current state.
            setChaptersRv()

            scrollRvToPosition()

            updatePlayButton()

            updateTotalTime()

            updateOnGoingTime()

            showOrHideRewardView()

        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {

        // Drop the reference to the disconnected service.
        service = null

    }

    // Clears isAdBreak, then resolves the tapped row to section and chapter ids. A rewarded user
    // gets the chapter at once. Everyone else sees an interstitial first, and PlayChapterAction
    // waits in postAdShowAction.
    override fun onClickChapter(adapterPosition: Int) {

        app.isAdBreak = false

        this.adapterPosition = adapterPosition

        service?.let {

            val bookId = it.bookId

            // The element at the tapped position must be a ChapterData, or the cast throws.
            val sectionId = (it.chapters[this.adapterPosition] as ChapterData).sectionId

            val chapterId = (it.chapters[this.adapterPosition] as ChapterData).chapterId

            if (app.isUserRewarded) {

                it.playNewChapter(bookId, sectionId, chapterId, 0)

            } else {

                postAdShowAction = PlayChapterAction(it, bookId, sectionId, chapterId)

                loadInterstitialAd()

            }
        }
    }

    // Maps the service state to the button pair. Playing shows pause, Buffering disables both
    // buttons and animates them, and every other state shows play.
    override fun updatePlayButton() {

        service?.let { audioService ->

            when (audioService.mediaPlayerState) {

                MediaPlayerState.Playing -> {

                    // showBufferingAnimation swaps in the animation drawable, so the pause icon
                    // has to be set after it, or the buttons would keep the spinner.
                    showBufferingAnimation(false)

                    view_play_pause_img_view.isEnabled = true
                    view_play_pause_secondary_img_view.isEnabled = true

                    view_play_pause_img_view.setImageResource(R.drawable.ic_audio_book_media_player_pause)
                    view_play_pause_secondary_img_view.setImageResource(
                        R.drawable.ic_audio_book_media_player_pause
                    )

                }

                MediaPlayerState.Buffering -> {

                    view_play_pause_img_view.isEnabled = false
                    view_play_pause_secondary_img_view.isEnabled = false

                    view_play_pause_img_view.setImageResource(
                        R.drawable.media_player_buffering_animation
                    )
                    view_play_pause_secondary_img_view.setImageResource(
                        R.drawable.media_player_buffering_animation
                    )

                    showBufferingAnimation(true)

                }

                else -> {

                    showBufferingAnimation(false)

                    view_play_pause_img_view.isEnabled = true
                    view_play_pause_secondary_img_view.isEnabled = true

                    view_play_pause_img_view.setImageResource(R.drawable.ic_audio_book_media_player_play)
                    view_play_pause_secondary_img_view.setImageResource(R.drawable.ic_audio_book_media_player_play)

                }
            }
        }
    }

    // The seek bar progress is in milliseconds and matches the max set in updateTotalTime.
    override fun updateOnGoingTime() {

        service?.let {

            if (!seekbarTouched) {

                view_media_player_seek_bar.progress = it.currentTiming

            }

        }

    }

    override fun updateTotalTime() {

        service?.let {

            // The total time is both the label text and the seek bar max, so progress and
            // secondary progress share millisecond units.
            view_media_player_total_time_txt_view.text = it.totalTiming.milliSecondsToMinutesAndSeconds()

            // Initialize the Time Player Progress Bar configurations.
            view_media_player_seek_bar.max = it.totalTiming

        }
    }

    override fun updatePlaybackSpeedButton() {

        // Only a speed of exactly 1F shows the 1x icon. Any other value shows the 2x icon.
        if (app.audioBookMediaPlayerPlaybackSpeed == 1F) {

            view_playback_speed_img_view.setImageResource(R.drawable.ic_audio_book_media_player_1x)

        } else {

            view_playback_speed_img_view.setImageResource(R.drawable.ic_audio_book_media_player_2x)

        }
    }

    /**
     * Manage all the view related to buffering animation.
     * @param isBuffering Whether to show or hide the buffering animation?
     */
    private fun showBufferingAnimation(isBuffering: Boolean) {

        view_play_pause_img_view.setImageResource(R.drawable.media_player_buffering_animation)

        view_play_pause_secondary_img_view.setImageResource(
            R.drawable.media_player_buffering_animation
        )

        val bufferingAnimationPrimary = view_play_pause_img_view.drawable as AnimationDrawable

        val bufferingAnimationSecondary =
            view_play_pause_secondary_img_view.drawable as AnimationDrawable

        if (isBuffering) {

            bufferingAnimationPrimary.start()

            bufferingAnimationSecondary.start()

            poorInternetAlertTimer.start()

        } else {

            bufferingAnimationPrimary.stop()

            bufferingAnimationSecondary.stop()

            poorInternetAlertTimer.cancel()

        }
    }

    // The secondary progress marks, in milliseconds, how much of the chapter is buffered.
    override fun updateBufferingStatus(milliSeconds: Int) {

        view_media_player_seek_bar.secondaryProgress = milliSeconds

    }

    // The flag is set even when the service is null or the chapter is not in the list. In that
    // case it stays set until the list next reaches the idle state.
    override fun scrollRvToPosition() {

        /**
         * This will make sure no automatic actions takes place while
         * the system scrolls by itself.
         */
        isRVScrolledBySmoothScroller = true

        service?.let {

            val chapterData = it.currentChapterData

            // The list scrolls only if the service's current chapter is in its chapter list.
            // notifyDataSetChanged then rebinds every row.
            if (it.chapters.contains(chapterData)) {

                view_media_player_chapters_rv.smoothScrollToPosition(it.chapters.indexOf(chapterData))

                view_media_player_chapters_rv.adapter?.notifyDataSetChanged()

            }
        }
    }

    // Remaining time under 60000 ms is shown in whole seconds and otherwise in whole minutes,
    // using integer division. With the end at 1800000 and the current time at 1750000, the label
    // reads 50s. With 119999 ms left, it reads 1m.
    override fun updateTimerStatus() {

        service?.let {

            val currentTime = it.ongoingTimerTime

            val endTime = it.timerEndTime

            view_timer_progress.progress = currentTime

            view_timer_time_remaining_txt.text = if (endTime - currentTime < 60000) ((endTime - currentTime) / (1000)).toString() + "s" else ((endTime - currentTime) / (60000)).toString() + "m"

            // Hide the timer views once the timer reaches its end.
            if (currentTime + 1000 >= endTime) {

                view_timer_progress.visibility = View.GONE

                view_timer_time_remaining_txt.visibility = View.GONE

                view_timer_image_view.visibility = View.VISIBLE

            }
        }
    }

    // The application context keeps the toast independent of this activity's lifecycle.
    override fun showToast(message: String) {

        Toast.makeText(
            applicationContext,
            message,
            Toast.LENGTH_SHORT
        ).show()

    }

    // After the interstitial, ShowAdAfterChapterAction is the step held in postAdShowAction.
    override fun showAdAfterChapter() {

        postAdShowAction = ShowAdAfterChapterAction

        loadInterstitialAd()

    }

    // Called from onServiceConnected. Each call installs a new adapter, layout manager and scroll
    // listener on the chapter list.
    override fun setChaptersRv() {

        view_media_player_layout_collapsing_toolbar.isTitleEnabled = false

        view_tool_bar_title_txt_view.setTextColor(Color.WHITE)

        view_play_pause_secondary_img_view.visibility = View.GONE

        service?.let {

            // The banner image address is derived only from the book id.
            val bookImageURL = "https://audio-cdn.example/audio-book/tamil/${it.bookId}/images/banner_${it.bookId}.png"

            this@AudioBookMediaPlayerActivity.showImage(
                bookImageURL,
                view_media_player_image_view
            )

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. A
            // null colour leaves the default text colour.
            it.bookData?.audioTitleColor?.let { color ->

                view_media_player_book_name_tv.setTextColor(

                    Color.parseColor(color)

                )

            }

            view_media_player_book_name_tv.text = it.getCurrentPlayingAudioBookName()

            view_tool_bar_title_txt_view.text = it.getCurrentPlayingAudioBookName()

            view_media_player_chapters_rv.adapter = AudioBookMediaPlayerAdapter(
                it, this, applicationContext
            )

        }

        /**
         * For performance improvements.
         */
        view_media_player_chapters_rv.setHasFixedSize(true)
        // The custom layout manager controls where smoothScrollToPosition places the current
        // chapter and how fast it moves.
        view_media_player_chapters_rv.layoutManager = RecyclerViewLayoutManager(this)
        view_media_player_chapters_rv.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // A positive dy means the list content moved up, because the user is scrolling down.
            // That collapses an expanded sheet unless the scroll came from scrollRvToPosition.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                /**
                 * Collapse the bottom sheet when the user scrolls the list down.
                 */
                if (!isRVScrolledBySmoothScroller) {

                    if (bottomSheetBehaviour.state != BottomSheetBehavior.STATE_COLLAPSED) {

                        if (dy > 0) {
                            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                    }
                }
            }

            // Idle marks the end of any programmatic scroll, so later user scrolls may collapse
            // the sheet again.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    isRVScrolledBySmoothScroller = false

                }
            }
        })

    }

    /**
     * Method to perform some cool animation and later on do something for an image view action.
     */
    private fun performOnClick(sourceImageView: ImageView, actionToPerform: () -> Unit) {

        val scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.button_click)

        scaleAnimation.setAnimationListener(PerformOnClickListener(actionToPerform))

        sourceImageView.startAnimation(scaleAnimation)

    }

    // isPaused lets the poor connection timer skip its popup while the screen is not in the
    // foreground.
    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    // Unregistering the callback stops the service from calling into a destroyed activity. If the
    // service never connected, there is nothing to unbind.
    override fun onDestroy() {
        super.onDestroy()

        service?.let {

            it.setCallback(null)

            unbindService(this)

        }
    }

    // Runs the wrapped action once the animation ends. Start and repeat events are ignored.
    private class PerformOnClickListener(private val actionToPerform: () -> Unit) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            actionToPerform()
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    }

    // Dialog choice that opens the reader while the audio keeps playing.
    private inner class OpenBookToReadTrue : () -> Unit {
        override fun invoke() {
            openBookToRead(true)
        }
    }

    // Dialog choice that opens the reader after pausing the audio.
    private inner class OpenBookToReadFalse : () -> Unit {
        override fun invoke() {
            openBookToRead(false)
        }
    }

    // Runs when the poor connection popup is acknowledged, so a later buffering stall can show it
    // again.
    private inner class PoorInternetPopupHideAction : () -> Unit {
        override fun invoke() {
            isPoorInternetPopupShowing = false
        }
    }

    // Post-ad step that evaluates MediaPlayerActions.PlayPause.action().
    private object ShowAdAfterChapterAction : () -> Unit {
        override fun invoke() {
            MediaPlayerActions.PlayPause.action()
        }
    }

    private object RewardedAdNoOpAction : () -> Unit {
        override fun invoke() {
        }
    }

    // The rewarded ad's full-screen callbacks. Every path that ends the ad restores the player
    // view.
    private inner class RewardedAdCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // The title and message depend on whether the reward listener set isUserRewarded
            // before the ad was dismissed.
            showMessage(
                if (app.isUserRewarded) "வெற்றி"
                else "தோல்வியடைந்தது",

                if (app.isUserRewarded) "அடுத்த 12 மணி நேரத்திற்கு நீங்கள் எந்த ஒரு தடையும் இல்லாமல் எங்களது ஆடியோக்களை கேட்டு மகிழலாம். நன்றி!"
                else "அன்புடன் தங்கள் இணையத்தை சரி பார்க்கவும் அல்லது சிறிது நேரம் கழித்து மீண்டும் முயற்சி செய்யவும்.",
                okButtonCallback = AdDismissedNoOpAction)
            hideLoadingView()
        }

        /**
         * When the ad fails to show, the reward flag is cleared and the ad is dropped, so the next
         * tap shows the retry message.
         */
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            showMessage("மன்னிக்கவும்!"
                    , "சிறிது நேரம் கழித்து மீண்டும் முயற்சி செய்யவும்.", okButtonCallback = AdFailedNoOpAction)
            hideLoadingView()
            app.isUserRewarded = false
            rewardedAd = null
        }

        override fun onAdShowedFullScreenContent() {
            rewardedAd = null
        }
    }

    private fun loadRewardedAd(rewardAction: () -> Unit) {

        if (rewardedAd == null) {

            showLoadingView()

            RewardedAd.load(
                this,
                adIdRewarded,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        rewardAction.invoke()
                        rewardedAd = null
                        hideLoadingView()
                    }

                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        rewardedAd!!.fullScreenContentCallback =
                            RewardedAdCallback()
                        rewardedAd!!.show(this@AudioBookMediaPlayerActivity) {
                            app.setRewardedTimeStamp()
                            app.isUserRewarded = true
                            rewardAction.invoke()
                        }
                    }
                }
            )
        } else rewardAction.invoke()
    }

    // Converts the dialog's hours and minutes to milliseconds. For example, 1 h 30 min gives (60 +
    // 30) × 60 × 1000 = 5400000.
    private fun timerSetAction(dialog: AudioBookMediaPlayerTimerDialog):
            () -> Unit {

        // hours and minutes picked in the dialog, in milliseconds
        return { val inputMills = (dialog.inputHrs * 60 + dialog.inputMins) * 60 * 1000
            // A total of zero or less is refused with a message, and the service timer stays
            // unchanged.
            if (inputMills <= 0) showMessage(
                    "மன்னிக்கவும்!",
                    "குறைந்தது 2 நிமிடத்தைத் தேர்வுசெய்க.") {}
            else {
                try {
                    // Without a connected service the choice is ignored silently. Otherwise the
                    // elapsed time is reset to 0 before the new end time is set, and the toast
                    // shows the duration in whole minutes.
                    if (service != null) {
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

    // Replaces the default smooth scroll so the chapter list scrolls with CenterSmoothScroller.
    inner class RecyclerViewLayoutManager(context: Context) : LinearLayoutManager(context) {

        /**
         * Scroll speed in milliseconds per inch. calculateSpeedPerPixel divides it by the screen
         * density.
         */
        val millisecondsPerInch = 50f

        override fun smoothScrollToPosition(
            recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int
        ) {

            // A new scroller is built for every request, and its target is the requested adapter
            // position.
            val centerSmoothScroller = CenterSmoothScroller(recyclerView?.context)

            centerSmoothScroller.targetPosition = position

            startSmoothScroll(centerSmoothScroller)

        }

        /**
         * Positions the target row relative to the list box instead of snapping it to an edge.
         */
        inner class CenterSmoothScroller(context: Context?) : LinearSmoothScroller(context) {

            override fun calculateDtToFit(
                viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int
            ): Int {

                // Lines up the point a quarter of the way into the row with the point a quarter of
                // the way into the box. With the box at 0 to 1000 and the row at 1200 to 1400, the
                // result is 250 - 1250 = -1000.
                return (boxStart + (boxEnd - boxStart) / 4) - (viewStart + (viewEnd - viewStart) / 4)

            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {

                // At 480 dpi this gives about 0.104 ms per pixel, so 1000 pixels take roughly 104
                // ms. displayMetrics must not be null.
                return millisecondsPerInch / displayMetrics!!.densityDpi

            }
        }
    }
}
