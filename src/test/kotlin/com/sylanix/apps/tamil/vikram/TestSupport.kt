package com.sylanix.apps.tamil.vikram

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.sylanix.apps.tamil.vikram.data.AudioBookData
import com.sylanix.apps.tamil.vikram.services.AudioBookMediaPlayerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

val app: ReaderApplication
    get() = RuntimeEnvironment.getApplication() as ReaderApplication

/**
 * Runs the main looper, 100 ms of its clock a step, while the app's background threads work,
 * until [done] or [seconds] of real time.
 */
fun settle(seconds: Int = 5, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/**
 * The device's and the host's part for the player: every audio source plays for 2 minutes after
 * 500 ms of preparing, and the service the player binds is created and its binder handed back.
 */
fun createPlayerService(): AudioBookMediaPlayerService {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120000, 500) }
    val service = Robolectric.buildService(AudioBookMediaPlayerService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AudioBookMediaPlayerService::class.java), service.onBind(Intent())
    )
    return service
}

/** Puts the stand-in server's book on the device, as a finished download leaves it. */
fun installBook(bookId: Int) {
    File(app.filesDir, "$bookId").mkdirs()
    File(System.getProperty("standin.data"), "books/$bookId.json").copyTo(File(app.filesDir, "$bookId/$bookId.json"))
    updateAudioShelf(app, AudioBookData(bookId, "", 0))
}

/**
 * Waits until no other thread runs the app's code, running on the main looper what those threads
 * hand it, so that no download of one test lands in the next test's start.
 */
fun awaitBackgroundWork() {
    val end = System.currentTimeMillis() + 30000
    var quiet = 0
    while (quiet < 2 && System.currentTimeMillis() < end) {
        val busy = Thread.getAllStackTraces().any { (thread, frames) ->
            thread != Thread.currentThread() && frames.any { it.className.startsWith("com.sylanix.apps.tamil.vikram") }
        }
        quiet = if (busy) 0 else quiet + 1
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
