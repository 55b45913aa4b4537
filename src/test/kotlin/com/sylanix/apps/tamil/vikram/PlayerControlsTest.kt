/*
 * Robolectric tests of the audio book player's on-screen controls, run on a fixed 360x640dp xhdpi
 * screen. Player creates the service, installs book 1 and opens AudioBookMediaPlayerActivity at
 * section 1 chapter 1. Each test then acts through Player.tap, which steps the main looper one
 * task at a time until a condition holds. tap also records the player's state and chapter at the
 * moment the loading view, shown during an ad, first appears. A non-null result therefore means an
 * interstitial ran before the action took effect; null means the action went straight through.
 */
package com.sylanix.apps.tamil.vikram

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sylanix.apps.tamil.vikram.MediaPlayerState.*
import com.sylanix.apps.tamil.vikram.services.AudioBookMediaPlayerService
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The player as the host launches it for book 1 at section 1 chapter 1; taps on its views. */
class Player(rewarded: Boolean = false) {
    /**
     * Properties initialise in declaration order, so this service exists before init builds the
     * activity that will use it.
     */
    val service: AudioBookMediaPlayerService = createPlayerService()
    val activity: AudioBookMediaPlayerActivity

    init {
        // The reward is granted before the activity is built, so the screen starts out in rewarded
        // mode.
        if (rewarded) { app.isUserRewarded = true; app.setRewardedTimeStamp() }
        installBook(1)
        val intent = Intent(app, AudioBookMediaPlayerActivity::class.java).putExtra("BookId", 1)
            .putExtra("MediaPlayerIntentFrom", "IntentFromBookMark").putExtra("SectionId", 1).putExtra("ChapterId", 1)
        activity = Robolectric.buildActivity(AudioBookMediaPlayerActivity::class.java, intent).setup().get()
        settle(10) { view<RecyclerView>(R.id.view_media_player_chapters_rv).adapter != null }
        settle(1)
    }

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    /**
     * Reads as "section-chapter"; for example, "1-2" is section 1 chapter 2.
     */
    val chapter get() = service.currentChapterData.run { "$sectionId-$chapterId" }
    val state get() = service.mediaPlayerState
    /**
     * Returns the drawable resource the icon was created from, for comparison with R.drawable ids.
     */
    fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    /** Taps [id] (or runs [tap]), then runs the main looper a task at a time until [done]. Returns
     *  "state chapter" as they were when the loading view (shown while an ad runs) first showed. */
    fun tap(id: Int, tap: () -> Unit = { view<View>(id).performClick() }, done: () -> Boolean): String? {
        var duringAd: String? = null
        // Gives up after 20 seconds of wall time; the assertTrue below then fails with "not done".
        val end = System.currentTimeMillis() + 20000
        tap()
        // The looper runs one task per pass so that a brief spell of the loading view is not
        // stepped over. Idling the whole looper could show and hide it between two checks.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            // Only the first sighting is kept, so the string gives the state just before the ad;
            // for example, "Paused 1-1" when next is tapped while 1-1 plays.
            if (duringAd == null && view<View>(R.id.audio_book_media_player_loading_layout).visibility == View.VISIBLE)
                duringAd = "$state $chapter"
            // The 1 ms sleep gives time to work running off the main thread between tasks.
            Thread.sleep(1)
        }
        assertTrue("not done", done())
        return duringAd
    }

    fun play() = tap(R.id.view_play_pause_img_view) { state == Playing }
    val position get() = service.mediaPlayer!!.currentPosition

    /** Drags the seek bar's thumb to [ms] and lets go. */
    fun drag(ms: Int) = view<SeekBar>(R.id.view_media_player_seek_bar).let {
        shadowOf(it).onSeekBarChangeListener.onStartTrackingTouch(it)
        it.progress = ms
        shadowOf(it).onSeekBarChangeListener.onStopTrackingTouch(it)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlayerControlsTest {
    @After
    fun finishBackgroundWork() = awaitBackgroundWork()

    private val next = R.id.view_next_img_view
    private val prev = R.id.view_previous_img_view

    @Test
    fun playPauseFromMainAndSecondaryButtons() {
        val p = Player()
        // null means the first play of the screen does not go through an ad.
        assertNull(p.play())
        assertEquals(R.drawable.ic_audio_book_media_player_pause, p.icon(R.id.view_play_pause_img_view))
        p.tap(R.id.view_play_pause_img_view) { p.state == Paused }
        assertEquals(R.drawable.ic_audio_book_media_player_play, p.icon(R.id.view_play_pause_img_view))
        // Collapsing the bottom sheet brings the secondary play/pause button into use, and it must
        // behave like the main one.
        BottomSheetBehavior.from(p.view<View>(R.id.bottom_sheet)).state = BottomSheetBehavior.STATE_COLLAPSED
        settle(1)
        p.tap(R.id.view_play_pause_secondary_img_view) { p.state == Playing }
        assertEquals(R.drawable.ic_audio_book_media_player_pause, p.icon(R.id.view_play_pause_secondary_img_view))
    }

    @Test
    fun playAfterAChapterEndedShowsTheInterstitialFirst() {
        val p = Player()
        p.play()
        // 119000 ms is close to the end of chapter 1-1. The tap that follows, with id 0 and an
        // empty action, only runs the looper until the chapter has ended.
        p.drag(119000)
        p.tap(0, {}) { p.state == NotStarted }
        assertTrue(app.isAdBreak)
        // The next play runs the interstitial first. During the ad the state is NotStarted and the
        // chapter has already moved to 1-2; afterwards the ad break is cleared.
        assertEquals("NotStarted 1-2", p.play())
        assertFalse(app.isAdBreak)
        assertEquals(View.GONE, p.view<View>(R.id.audio_book_media_player_loading_layout).visibility)
        assertEquals(View.VISIBLE, p.view<View>(R.id.audio_book_media_player_root_layout).visibility)
    }

    @Test
    fun nextAndPreviousGoThroughTheInterstitial() {
        val p = Player()
        p.play()
        // Without a reward, next and previous pause playback, run the ad, and then start the other
        // chapter playing.
        assertEquals("Paused 1-1", p.tap(next) { p.chapter == "1-2" && p.state == Playing })
        assertEquals("Paused 1-2", p.tap(prev) { p.chapter == "1-1" && p.state == Playing })
    }

    @Test
    fun rewardedUserChangesChapterDirectlyAndIsToldAtTheEnds() {
        val p = Player(rewarded = true)
        // At the first chapter, previous only shows a toast and leaves 1-1 not started.
        assertNull(p.tap(prev) { ShadowToast.shownToastCount() == 1 })
        assertEquals("NotStarted 1-1", "${p.state} ${p.chapter}")
        // The chapter without audio (section 1 chapter 3) and the section header are passed over.
        for (c in listOf("1-2", "2-1", "2-2")) assertNull(p.tap(next) { p.chapter == c && p.state == Playing })
        // At the last chapter, next only shows a toast and playback continues.
        p.tap(next) { ShadowToast.shownToastCount() == 2 }
        assertEquals("Playing 2-2", "${p.state} ${p.chapter}")
    }

    @Test
    fun tappingAChapterRowPlaysIt() {
        val p = Player()
        val rv = p.view<RecyclerView>(R.id.view_media_player_chapters_rv)
        // row(i) builds the tap for adapter position i. Positions include the section headers, so
        // 4 is chapter 2-1 and 2 is chapter 1-2.
        val row = { i: Int -> { rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick(); Unit } }
        // A row tap without a reward goes through the ad, and the state seen is NotStarted 1-1.
        // Once a reward is granted, the next row tap plays directly.
        assertEquals("NotStarted 1-1", p.tap(0, row(4)) { p.chapter == "2-1" && p.state == Playing })
        app.isUserRewarded = true; app.setRewardedTimeStamp()
        assertNull(p.tap(0, row(2)) { p.chapter == "1-2" && p.state == Playing })
    }

    @Test
    fun seekBarDragAndSkipsMoveThePlayer() {
        val p = Player()
        p.play()
        val bar = p.view<SeekBar>(R.id.view_media_player_seek_bar)
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = 60000
        settle(1) // the service's ticks must not move the thumb under the finger
        assertEquals(60000, bar.progress)
        assertEquals("01:00", p.view<TextView>(R.id.view_media_player_current_time_txt_view).text)
        listener.onStopTrackingTouch(bar)
        // Releasing the thumb makes the seek. Idling the looper lets the seek reach the
        // MediaPlayer, which is then at exactly 60000 ms.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(60000, p.position)
        p.tap(R.id.view_play_pause_img_view) { p.state == Paused }
        val at = p.position
        // Each 30-second skip moves exactly 30000 ms: from at down to at - 30000, then back to at.
        p.tap(R.id.view_30s_bw_img_view) { p.position != at }
        assertEquals(at - 30000, p.position)
        p.tap(R.id.view_30s_fw_img_view) { p.position != at - 30000 }
        assertEquals(at, p.position)
    }

    @Test
    fun speedButtonTogglesWithItsIconAndStopButtonIsHidden() {
        val p = Player()
        assertEquals(View.GONE, p.view<View>(R.id.view_stop_img_view).visibility)
        p.play()
        val speed = R.id.view_playback_speed_img_view
        // Speed toggles between 1.15 and 1.0. The icon shows 2x at 1.15 and 1x at 1.0, and
        // playback keeps going through both changes.
        p.tap(speed) { app.audioBookMediaPlayerPlaybackSpeed == 1.15f }
        assertEquals(R.drawable.ic_audio_book_media_player_2x, p.icon(speed))
        p.tap(speed) { app.audioBookMediaPlayerPlaybackSpeed == 1.0f }
        assertEquals(R.drawable.ic_audio_book_media_player_1x, p.icon(speed))
        assertEquals(Playing, p.state)
    }
}
