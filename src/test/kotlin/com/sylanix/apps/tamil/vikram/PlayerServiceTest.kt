/*
 * Robolectric tests of AudioBookMediaPlayerService, driven both by the player screen and by the
 * service's own callbacks. launch creates the service first and then builds the activity from an
 * intent, so a test can call the service directly alongside the screen. bookmark installs book 1
 * and opens it at a given section, chapter and time. run advances the main looper's clock, and the
 * ShadowMediaPlayer's listeners are invoked by hand to stand for errors and buffering.
 * Notification buttons are followed from their PendingIntent to the started-service intent, and
 * tap passes that intent to onStartCommand itself.
 */
package com.sylanix.apps.tamil.vikram

import android.app.AlertDialog
import android.app.Notification
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager.*
import android.media.MediaPlayer
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.vikram.MediaPlayerState.*
import com.sylanix.apps.tamil.vikram.data.AudioBookData
import com.sylanix.apps.tamil.vikram.services.AudioBookMediaPlayerService
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * Opening, downloading, the notification, chapter ends, audio focus and the poor-connection
 * message, from the screen's launch and the service's own calls.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    @After
    fun finishBackgroundWork() = awaitBackgroundWork()

    private lateinit var service: AudioBookMediaPlayerService
    /**
     * A getter, so it always reads the MediaPlayer the service holds at that moment.
     */
    private val player get() = shadowOf(service.mediaPlayer)
    private val from = "MediaPlayerIntentFrom"

    /** Creates the service, then launches the player as the host does. */
    private fun launch(vararg extras: Pair<String, Any>): AudioBookMediaPlayerActivity {
        service = createPlayerService()
        val intent = Intent(app, AudioBookMediaPlayerActivity::class.java)
        // Int values go in as Int extras; anything else is cast to String and throws
        // ClassCastException if it isn't one.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String)
        return Robolectric.buildActivity(AudioBookMediaPlayerActivity::class.java, intent).setup().get()
    }

    private fun bookmark(section: Int = 1, chapter: Int = 1, ms: Int = 5000): AudioBookMediaPlayerActivity {
        installBook(1)
        return launch("BookId" to 1, from to "IntentFromBookMark", "SectionId" to section, "ChapterId" to chapter,
            "MediaPlayerLastPlayedTiming" to ms)
    }

    private fun play() {
        service.playOrPauseMedia()
        settle { service.mediaPlayerState == Playing }
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due within that span; for
     * example, run(2000) is two seconds of the service's scheduled work.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(a: AudioBookMediaPlayerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /** The chapter list's rows as its adapter binds them: section headers and chapter names. */
    private fun rows(a: AudioBookMediaPlayerActivity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.view_media_player_chapters_rv)
        val adapter = rv.adapter ?: return listOf()
        // Each position is bound to a fresh holder. A row that isn't itself a TextView is taken to
        // be a ViewGroup whose first child holds the text.
        return (0 until adapter.itemCount).map { i ->
            val row = adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            (row as? TextView ?: (row as ViewGroup).getChildAt(0) as TextView).text.toString()
        }
    }
    private fun chapter() = service.currentChapterData.let { it.sectionId to it.chapterId }
    /**
     * The notification last passed to startForeground, or null if there is none yet.
     */
    private fun notification() = shadowOf(service).lastForegroundNotification
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun ok() {
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run(0)
    }

    /** A notification button: its broadcast reaches the receiver, whose service start the host hands on. */
    private fun tap(n: Notification, action: String) {
        // Clears earlier starts, so the started service found below is the one this action caused.
        shadowOf(app).clearStartedServices()
        // Picks the action by its title and sends its PendingIntent.
        n.actions.first { it.title == action }.actionIntent.send()
        settle(2) { shadowOf(app).peekNextStartedService() != null }
        // The shadow application only records the start, so the intent is passed to onStartCommand
        // here, with flags 0 and start id 2.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    /** Break Free's reward, earned [hours] ago. */
    private fun rewarded(hours: Long) {
        app.isUserRewarded = true
        app.setRewardedTimeStamp()
        val prefs = app.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // The timestamp is first set to now and then moved back by hours × 3600000 ms; for
        // example, 11 hours moves it back by 39600000 ms.
        prefs.edit().putLong("PrefRewardedTimeStamp", prefs.getLong("PrefRewardedTimeStamp", 0) - hours * 3600000).commit()
    }

    @Test
    fun bookmarkShowsTheBook() {
        // Opens section 1 chapter 2, 5000 ms in.
        val a = bookmark(chapter = 2)
        val banner = a.findViewById<ImageView>(R.id.view_media_player_image_view)
        // The banner is expected to load as a bitmap 720 pixels wide.
        settle { (banner.drawable as? BitmapDrawable)?.bitmap?.width == 720 }
        assertEquals(720, (banner.drawable as BitmapDrawable).bitmap.width)
        // The screen uses the service the test created rather than one of its own.
        assertSame(service, a.service)
        // chapter 3 of section 1 has no audio and is left out
        assertEquals(listOf("முதல் பாகம்", "காலை வெயில்", "வேலனின் ஆசை", "இரண்டாம் பாகம்", "ஆலமரத்தடி", "இரவுப் பாடல்"), rows(a))
        assertEquals("ஆற்றங்கரை கதைகள்", text(a, R.id.view_media_player_book_name_tv))
        assertEquals(Color.parseColor("#B71C1C"), a.findViewById<TextView>(R.id.view_media_player_book_name_tv).currentTextColor)
        // The total time, 01:30, is chapter 1-2's length; the current time, 00:05, is the
        // bookmark's 5000 ms.
        assertEquals("01:30", text(a, R.id.view_media_player_total_time_txt_view))
        assertEquals("00:05", text(a, R.id.view_media_player_current_time_txt_view))
        assertEquals(1 to 2, chapter())
    }

    @Test
    fun launchResumesSavedPlaceAndReaderRefusesChapterWithoutAudio() {
        installBook(1)
        // The saved place for book 1 is section 2, chapter 1, at 30000 ms. IntentFromLaunch
        // resumes there, so the total time is chapter 2-1's 01:00.
        app.setAudioBookLastTiming(1, 2, 1, 30000)
        val a = launch("BookId" to 1, from to "IntentFromLaunch")
        assertEquals(2 to 1, chapter())
        assertEquals("01:00", text(a, R.id.view_media_player_total_time_txt_view))
        assertEquals("00:30", text(a, R.id.view_media_player_current_time_txt_view))

        // Coming from the reader at section 1 chapter 3, which has no audio, shows an alert, and
        // its OK finishes the screen.
        val b = launch("BookId" to 1, from to "IntentFromBookReader", "SectionId" to 1, "ChapterId" to 3)
        assertFalse(b.isFinishing)
        ok()
        assertTrue(b.isFinishing)
    }

    @Test
    fun missingBookIsDownloadedShelvedAndOpened() {
        // Book 2 isn't installed, so opening it first shows a ProgressDialog for the download.
        app.audioBookData = AudioBookData(2, "", 64)
        val a = launch("BookId" to 2, from to "IntentFromBookMark")
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress is ProgressDialog)
        // Once downloaded, the book has three rows. Its file lands at filesDir/2/2.json, its id
        // joins both the shelf and the downloaded set, and the dialog is dismissed.
        settle(10) { rows(a).size == 3 }
        assertFalse(progress!!.isShowing)
        assertTrue(File(app.filesDir, "2/2.json").exists())
        assertTrue(2 in app.shelfBookIds && 2 in app.downloadedAudioBookIds)
        assertEquals(1 to 1, chapter())

        // opened again by a new service: no second download
        val b = launch("BookId" to 2, from to "IntentFromBookMark", "ChapterId" to 2)
        // No new dialog appears: the latest is still the first download's progress dialog, so book
        // 2 is read from disk this time.
        assertSame(progress, ShadowDialog.getLatestDialog())
        assertEquals(1 to 2, chapter())
        assertEquals(3, rows(b).size)
    }

    @Test
    fun failedDownloadShowsMessageAndClosesScreen() {
        // Book 99's download fails. The error alert's OK closes the screen, and neither a file nor
        // a downloaded id is kept.
        app.audioBookData = AudioBookData(99, "", 64)
        val a = launch("BookId" to 99, from to "IntentFromBookMark")
        settle(10) { dialog().let { it is AlertDialog && it !is ProgressDialog } }
        ok()
        assertTrue(a.isFinishing)
        assertFalse(File(app.filesDir, "99/99.json").exists() || 99 in app.downloadedAudioBookIds)
    }

    @Test
    fun notificationShowsChapterAndItsButtonsReachService() {
        bookmark()
        play()
        // Without a reward, a playing chapter's notification has two actions: play and stop.
        settle { notification()?.actions?.size == 2 }
        val n = notification()
        assertEquals("ஆற்றங்கரை கதைகள்", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("காலை வெயில்", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("play", "stop"), n.actions.map { it.title })

        // The play action toggles. Tapping it while playing pauses both the service state and the
        // MediaPlayer.
        tap(n, "play")
        assertEquals(Paused, service.mediaPlayerState)
        assertEquals(State.PAUSED, player.state)

        // The content intent opens the player marked IntentFromNotification. The player shares the
        // running service and shows the same book with all six rows.
        n.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("IntentFromNotification", opened.getStringExtra(from))
        val b = Robolectric.buildActivity(AudioBookMediaPlayerActivity::class.java, opened).setup().get()
        assertSame(service, b.service)
        assertEquals("ஆற்றங்கரை கதைகள்", text(b, R.id.view_media_player_book_name_tv))
        assertEquals(6, rows(b).size)
    }

    @Test
    fun rewardedUserGetsPreviousAndNextAndStopEndsService() {
        rewarded(0)
        bookmark()
        settle { notification() != null }
        // With a reward, only stop is offered before playback. Once playing, the actions are
        // previous, next, play and stop.
        assertEquals(listOf("stop"), notification().actions.map { it.title })
        play()
        settle { notification().actions.size == 4 }
        assertEquals(listOf("previous", "next", "play", "stop"), notification().actions.map { it.title })
        tap(notification(), "next")
        settle { service.mediaPlayerState == Playing }
        assertEquals(1 to 2, chapter())
        // Next loads chapter 1-2's audio, whose file name is made of book, section and chapter:
        // 1_1_2.
        assertEquals(DataSource.toDataSource("https://media.example/audio-book/tamil/1/1_1_2.mp3"), player.dataSource)
        tap(notification(), "stop")
        assertEquals(NotStarted, service.mediaPlayerState)
        // Stop ends the service entirely: it stops itself and leaves the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)
    }

    @Test
    fun stopWhilePreparingKeepsItStoppedAndANetworkErrorLetsPlayStartTheChapterAgain() {
        bookmark()
        service.playOrPauseMedia()
        // Stop arrives while the player is still preparing. After time passes, the service is
        // still NotStarted, with the MediaPlayer back in IDLE and out of the foreground.
        service.stopMediaPlayer()
        run(1000)
        awaitBackgroundWork()
        assertEquals(NotStarted, service.mediaPlayerState)
        assertEquals(State.IDLE, player.state)
        assertTrue(shadowOf(service).isForegroundStopped)

        play()
        // An I/O error puts the state back to NotStarted, so the next play prepares the chapter
        // again and reaches STARTED.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        assertEquals(NotStarted, service.mediaPlayerState)
        play()
        assertEquals(State.STARTED, player.state)
    }

    @Test
    fun chapterEndStopsWithAdBreakPositionSavedEverySecondLastBookOnDestroy() {
        // Starting at 115000 ms, chapter 1-1 ends within the next six seconds.
        bookmark(ms = 115000)
        play()
        run(2000)
        // The saved timing reads "section-chapter-ms". After 2 s of play from 115000 ms it lies
        // between 116000 and 117100, which shows it is saved while playing.
        val saved = app.getAudioBookLastTiming(1)!!.split("-").map { it.toInt() }
        assertEquals(listOf(1, 1), saved.take(2))
        assertTrue(saved[2] in 116000..117100)
        // When the chapter ends, the service stops on 1-2 at 0 ms with an ad break pending.
        // onDestroy then records book 1 as last played.
        run(4000)
        assertEquals(NotStarted, service.mediaPlayerState)
        assertEquals(1 to 2, chapter())
        assertTrue(app.isAdBreak)
        assertEquals("1-2-0", app.getAudioBookLastTiming(1))
        service.onDestroy()
        assertEquals(1, app.lastPlayedAudioBookId)
    }

    @Test
    fun rewardOfElevenHoursAgoPlaysOnButOfThirteenHoursAgoHasExpired() {
        // A reward earned 11 hours ago still lets chapter 1-2 start straight after 1-1 with no ad
        // break. After re-dating it to 13 hours, the next chapter end stops for an ad.
        rewarded(11)
        bookmark(ms = 118000)
        play()
        run(3000)
        settle { service.mediaPlayerState == Playing }
        assertEquals(1 to 2, chapter())
        assertFalse(app.isAdBreak)
        rewarded(13)
        service.seekTo(118000)
        run(3000)
        assertEquals(NotStarted, service.mediaPlayerState)
        assertTrue(app.isAdBreak)
    }

    @Test
    fun audioFocusPausesDucksAndResumesUnlessUserPaused() {
        bookmark()
        play()
        val focus = shadowOf(service.getSystemService(android.media.AudioManager::class.java)).lastAudioFocusRequest.listener
        // Ducking lowers the volume to 0.1, and regaining focus restores it to 1.0.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.1f, player.leftVolume, 0f)
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN)
        assertEquals(1f, player.leftVolume, 0f)
        // A transient loss pauses playback, and the gain resumes it because the user didn't cause
        // the pause.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(State.PAUSED, player.state)
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN)
        assertEquals(State.STARTED, player.state)
        assertEquals(Playing, service.mediaPlayerState)

        // When the user paused before the loss, playback stays paused after focus returns.
        service.playOrPauseMedia()
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS)
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN)
        assertEquals(State.PAUSED, player.state)
        assertEquals(Paused, service.mediaPlayerState)

        // the user's pause ends with the next chapter they start: a later call's pause resumes again
        service.playNextChapter()
        settle { service.mediaPlayerState == Playing }
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN)
        assertEquals(Playing, service.mediaPlayerState)
    }

    @Test
    fun poorConnectionMessageAfterTenSecondsOfContinuousBufferingOnce() {
        bookmark()
        play()
        // Six seconds of buffering followed by BUFFERING_END resets the count. The next spell has
        // to last 10 s on its own, so there is no message at 9 s and a message by 10.5 s.
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        run(6000)
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0)
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        run(9000)
        assertNull(dialog())
        run(1500)
        assertTrue(dialog() is AlertDialog)
        // A later long spell doesn't show the message again; only one dialog is ever shown.
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        run(11000)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun nextAtBookEndAndPreviousAtBookStartOnlyShowAToast() {
        // Section 2 chapter 2 is the book's last chapter. It is played and then paused at 30000
        // ms.
        val a = bookmark(section = 2, chapter = 2, ms = 30000)
        play()
        service.playOrPauseMedia()
        val time = text(a, R.id.view_media_player_current_time_txt_view)
        // Next at the end only shows a toast; the chapter, the pause and the shown time are all
        // unchanged.
        service.playNextChapter()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(2 to 2, chapter())
        assertEquals(Paused, service.mediaPlayerState)
        assertEquals(time, text(a, R.id.view_media_player_current_time_txt_view))

        // Three steps back from 2-2 reach 1-1, going through 2-1 and 1-2. Chapter 1-3, which has
        // no audio, is passed over.
        repeat(3) { service.playPreviousChapter(); settle { service.mediaPlayerState == Playing } }
        assertEquals(1 to 1, chapter())
        // Previous at 1-1 only shows a second toast and leaves the chapter playing.
        service.playPreviousChapter()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(1 to 1, chapter())
        assertEquals(Playing, service.mediaPlayerState)
    }
}
