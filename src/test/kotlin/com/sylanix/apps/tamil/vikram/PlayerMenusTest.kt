/*
 * Robolectric tests of the player's menu and toolbar actions: the sleep timer, bookmarks, Break
 * Free's ad-free reward, reading the book while listening, and the analytics event logged on open.
 * Each test builds a Player and works the screen through its views and dialogs. answer clicks a
 * button on the newest AlertDialog and settles once. setTimer fills in the timer dialog's two
 * NumberPickers and fires their change listeners by hand. visible returns one boolean per id
 * given, in the order the ids were given.
 */
package com.sylanix.apps.tamil.vikram

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.sylanix.apps.tamil.vikram.MediaPlayerState.*
import com.sylanix.apps.tamil.vikram.dialog.AudioBookMediaPlayerTimerDialog
import com.sylanix.apps.tamil.vikram.view.PaperView
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlayerMenusTest {
    @After
    fun finishBackgroundWork() = awaitBackgroundWork()

    /**
     * A getter, so every use reads the newest alert dialog, not one fixed when the class was
     * built.
     */
    private val alert get() = ShadowAlertDialog.getLatestAlertDialog()

    private fun answer(button: Int) { alert.getButton(button).performClick(); settle(1) }

    private fun Player.visible(vararg ids: Int) = ids.map { view<View>(it).visibility == View.VISIBLE }

    /** Taps the timer, picks [hours] and [minutes] on the dialog's pickers and taps its set button. */
    private fun Player.setTimer(hours: Int, minutes: Int) {
        // Waits for the timer dialog to show before reading it as an
        // AudioBookMediaPlayerTimerDialog.
        tap(R.id.view_timer_linear_layout) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AudioBookMediaPlayerTimerDialog
        mapOf(R.id.dialog_timer_hours_picker to hours, R.id.dialog_timer_minutes_picker to minutes).forEach { (id, v) ->
            val picker = dialog.findViewById<NumberPicker>(id)!!
            // Setting value from code doesn't call the change listener, so the listener is called
            // here with the new value. A picker that already holds v is left alone.
            if (v != picker.value) { picker.value = v; shadowOf(picker).onValueChangeListener.onValueChange(picker, 0, v) }
        }
        dialog.findViewById<View>(R.id.dialog_timer_set_button)!!.performClick()
    }

    /**
     * Progress, remaining time and icon. While a timer runs, the first two show and the icon is
     * hidden; with no timer, it is the reverse.
     */
    private val timerViews = intArrayOf(R.id.view_timer_progress, R.id.view_timer_time_remaining_txt, R.id.view_timer_image_view)

    @Test
    fun openingThePlayerLogsTheAudioBookEvent() {
        Player()
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg.startsWith("Logging event: Audio_Book ") })
    }

    @Test
    fun sleepTimerCountsDownAndStopsPlayback() {
        val p = Player()
        p.play()
        // A one-minute timer gives timerActive true, timerEndTime 60000 ms and one toast.
        p.setTimer(0, 1)
        assertEquals(listOf(true, 60000), listOf(p.service.timerActive, p.service.timerEndTime))
        assertEquals(listOf(true, true, false), p.visible(*timerViews))
        assertEquals(1, ShadowToast.shownToastCount())
        // With 30000 ms left, the remaining-time text reads "30s".
        p.tap(0, {}) { p.service.ongoingTimerTime == 30000 }
        assertEquals("30s", p.view<TextView>(R.id.view_timer_time_remaining_txt).text)
        // When the timer runs out, playback drops to NotStarted and the timer views return to
        // their off layout.
        p.tap(0, {}) { p.state == NotStarted }
        assertEquals(listOf(false, false, true), p.visible(*timerViews))
        assertFalse(p.service.timerActive)
    }

    @Test
    fun activeTimerTapTurnsItOffAndZeroTimeIsRefused() {
        val p = Player()
        // 1 hour and 2 minutes is 62 × 60000 = 3720000 ms.
        p.setTimer(1, 2)
        assertEquals(62 * 60000, p.service.timerEndTime)
        // Tapping the timer while it is active turns it off with a "Timer Offed" toast instead of
        // opening the dialog.
        p.tap(R.id.view_timer_linear_layout) { !p.service.timerActive }
        assertEquals(listOf(false, false, true), p.visible(*timerViews))
        assertEquals("Timer Offed", ShadowToast.getTextOfLatestToast())
        // Zero hours and zero minutes shows an alert, and no timer starts.
        p.setTimer(0, 0)
        settle(1)
        assertTrue(alert.isShowing)
        assertFalse(p.service.timerActive)
        assertEquals(listOf(false, false, true), p.visible(*timerViews))
    }

    @Test
    fun bookmarkSavesSevenFieldsAndKeepsAtMostEleven() {
        val p = Player()
        p.play()
        // Twelve bookmarks, each taken at a later position: after each one the looper runs until
        // currentTiming has moved past the saved value, so no two bookmarks share a time.
        val timings = (1..12).map {
            p.view<View>(R.id.book_audio_menu_bookmark).performClick()
            p.service.currentTiming.also { p.tap(0, {}) { p.service.currentTiming > it } }
        }
        // Bookmarks are stored as one string, with records split by ~~ and fields by ~.
        val saved = app.getSharedPreferences("sylanix.reader.pref", 0).getString("PrefAudioBookmarks", "")!!.split("~~")
        val s = p.service
        // The first six fields are 1, the book name, 1, the section name, 1 and the chapter name;
        // the timing is the seventh field, at index 6.
        val fields = listOf(1, s.getCurrentPlayingAudioBookName(), 1, s.getCurrentPlayingAudioBookSectionName(), 1, s.getCurrentPlayingAudioBookChapterName())
        assertEquals((fields + timings[0]).joinToString("~"), saved[0])
        // The kept timings are the first ten and the twelfth, so eleven are stored, and an alert
        // is left showing.
        assertEquals(timings.take(10) + timings[11], saved.map { it.split("~")[6].toInt() })
        assertTrue(alert.isShowing)
    }

    @Test
    fun breakFreeGrantsTwelveAdFreeHoursOrLeavesANote() {
        val p = Player()
        // Break Free appears in the toolbar and on the player view, and both are hidden once the
        // reward is granted.
        val breakFree = intArrayOf(R.id.toolbar_break_free_layout, R.id.view_media_player_remove_ads_view)
        p.view<View>(R.id.toolbar_break_free_layout).performClick()
        val question = alert
        // Declining replaces the question with another alert and grants nothing. Both Break Free
        // views stay, and the loading view stays hidden.
        answer(BUTTON_NEGATIVE)
        assertNotSame(question, alert)
        assertFalse(app.isUserRewarded)
        assertEquals(listOf(true, true, false), p.visible(*breakFree, R.id.audio_book_media_player_loading_layout))
        p.view<View>(R.id.toolbar_break_free_layout).performClick()
        // Accepting grants the reward and shows a success alert with a Tamil title.
        answer(BUTTON_POSITIVE)
        assertTrue(app.isUserRewarded)
        assertEquals("வெற்றி", shadowOf(alert).title)
        assertEquals(listOf(false, false, false), p.visible(*breakFree, R.id.audio_book_media_player_loading_layout))
        // 12 hours on, the reward is gone and Break Free is offered again.
        app.getSharedPreferences("sylanix.reader.pref", 0).edit()
            .putLong("PrefRewardedTimeStamp", System.currentTimeMillis() - 12 * 3600 * 1000L - 1000).commit()
        // After the timestamp is backdated past 12 hours, a freshly built player screen shows both
        // Break Free views again.
        val again = Robolectric.buildActivity(AudioBookMediaPlayerActivity::class.java, p.activity.intent).setup().get()
        settle(1)
        assertTrue(breakFree.all { again.findViewById<View>(it)!!.visibility == View.VISIBLE })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun readBookWhilePlayingOpensTheReaderAtThePlayingChapter() {
        val p = Player(rewarded = true)
        p.view<View>(R.id.book_audio_menu_read_book).performClick() // not playing: no question
        // Since nothing is playing, no alert is shown and the reader opens straight away at
        // chapter 1.
        assertNull(alert)
        assertEquals(1, shadowOf(p.activity).nextStartedActivity.getIntExtra("ChapterId", -1))
        p.tap(R.id.view_next_img_view) { p.chapter == "1-2" && p.state == Playing }
        p.view<View>(R.id.book_audio_menu_read_book).performClick()
        // While a chapter plays, a question is asked. The positive answer opens BookReaderActivity
        // at book 1, section 1, chapter 2, page 0, and playback keeps running.
        answer(BUTTON_POSITIVE)
        val started = shadowOf(p.activity).nextStartedActivity
        assertEquals(BookReaderActivity::class.java.name, started.component!!.className)
        assertEquals(listOf(1, 1, 2, 0), listOf("BookId", "SectionId", "ChapterId", "PageId").map { started.getIntExtra(it, -1) })
        assertEquals(Playing, p.state)
        // The reader is actually built, to check that its PaperView has paged the chapter: its
        // page text must match the first 40 characters of chapter 1-2's text in bookData.
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, started).setup().get()
        val paper = reader.findViewById<PaperView>(R.id.book_reader_paper_view)!!
        val text = app.bookData!!.getJSONArray("sections").getJSONObject(0).getJSONArray("chapters").getJSONObject(1).getString("text")
        assertTrue(paper.engine != null && paper.totalPages > 0 && text.startsWith(paper.page!!.text.take(40)))
        val view = reader.window.decorView
        // Under GraphicsMode NATIVE, drawing produces real pixels. The decor view is drawn into a
        // bitmap, and the bitmap is also written to target/reader-1-2.png.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/reader-1-2.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val top = IntArray(2).also { paper.getLocationInWindow(it) }[1]
        // Scans every fourth row from the paper view's top and every second column. Any pixel
        // whose red channel is below 0x40 counts as drawn text.
        assertTrue("no text drawn", (top until bitmap.height step 4).any { y -> (0 until bitmap.width step 2).any { Color.red(bitmap.getPixel(it, y)) < 0x40 } })
        // The other answer pauses the audio and opens the reader too.
        p.view<View>(R.id.book_audio_menu_read_book).performClick()
        // The negative answer pauses the audio and still opens the reader, this time at chapter 2.
        answer(BUTTON_NEGATIVE)
        assertEquals(Paused, p.state)
        assertEquals(2, shadowOf(p.activity).nextStartedActivity.getIntExtra("ChapterId", -1))
    }
}
