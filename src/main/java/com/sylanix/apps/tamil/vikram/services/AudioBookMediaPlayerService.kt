/*
 * Streams an audiobook chapter by chapter through one MediaPlayer held by an Android service that
 * is both bound and started. Bound screens call methods directly and get updates through delegate,
 * while notification buttons arrive as intent actions in onStartCommand. initMediaData loads a
 * book into the flat chapters list and sets the position; playOrPauseMedia, chapter navigation,
 * seeking and speed changes then drive the player. mediaPlayerState is the shared state each
 * method checks before touching the player, and most transitions end with
 * delegate?.updatePlayButton() and downloadNotificationIcon(), which rebuilds the foreground
 * notification. A main-thread tick each second copies the player position into currentTiming,
 * saves it and runs the sleep timer.
 */
package com.sylanix.apps.tamil.vikram.services

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat

import com.sylanix.apps.tamil.vikram.AudioBookMediaPlayerActivity
import com.sylanix.apps.tamil.vikram.LaunchActivity
import com.sylanix.apps.tamil.vikram.MediaPlayerActions
import com.sylanix.apps.tamil.vikram.MediaPlayerState
import com.sylanix.apps.tamil.vikram.R
import com.sylanix.apps.tamil.vikram.ReaderApplication
import com.sylanix.apps.tamil.vikram.data.BookMeta
import com.sylanix.apps.tamil.vikram.data.ChapterData
import com.sylanix.apps.tamil.vikram.data.SectionMeta
import com.sylanix.apps.tamil.vikram.delegates.AudioBookMediaPlayerDelegate
import com.sylanix.apps.tamil.vikram.notif.AudioBookMediaPlayerNotificationReceiver

import java.io.InputStream
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AudioBookMediaPlayerService : Service() {
    /**
     * Resolved on first use, after the service is attached to its application. It carries the
     * reward and ad-break flags, the stored playback speed and the saved positions.
     */
    private val app by lazy { application as ReaderApplication }
    /**
     * NotStarted means the player holds no prepared source. Buffering covers prepareAsync and
     * stalls while streaming. Paused and Playing follow pause() and start(). showNotification
     * picks its buttons from this value.
     */
    var mediaPlayerState = MediaPlayerState.NotStarted
    private lateinit var audioManager: AudioManager
    /**
     * Assigned in onCreate and passed to every focus request and abandon call, so focus changes
     * from either request path land in the same handler.
     */
    lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    private lateinit var audioFocusRequest: AudioFocusRequest
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Placeholder until createChaptersList runs. Chapter navigation finds it in chapters with
     * indexOf and ==, so it must be one of the listed entries.
     */
    var currentChapterData = ChapterData(0, 0, " ", 0)
    /**
     * Created with its listeners when the service object is built. It is set to null only when
     * setPlaybackSpeed fails or in onDestroy; after that every ?. call on it does nothing.
     */
    var mediaPlayer: MediaPlayer? = MediaPlayer().apply {
        // Runs when a chapter ends. After reset() the player is idle, and getNextChapter moves on,
        // wrapping to the first chapter after the last one.
        setOnCompletionListener {
            reset()
            currentChapterData = getNextChapter()
            currentTiming = 0
            // Rewarded users continue straight into the next chapter. Otherwise playback stops at
            // NotStarted and isAdBreak is raised for the UI.
            if (app.isUserRewarded) {
                startNewMedia()
            } else {
                mediaPlayerState = MediaPlayerState.NotStarted
                app.isAdBreak = true
                totalTiming = 0
                // currentChapterData has already advanced and currentTiming is 0, so the saved
                // position is the start of the next chapter. Reopening the book resumes there.
                updateLastTiming()
                delegate?.updatePlayButton()
                downloadNotificationIcon()
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and skip to the next chapter. The chapter is stopped, so play
        // prepares it again from the last position.
        setOnErrorListener { _, _, _ ->
            totalTiming = 0
            mediaPlayerState = MediaPlayerState.NotStarted
            delegate?.updatePlayButton()
            downloadNotificationIcon()
            true
        }
        // Converts the buffered percentage into milliseconds. For example, with duration 600000
        // and percent 40 the result is 600000 / 100 * 40 = 240000.
        setOnBufferingUpdateListener { mp, percent ->
            delegate?.updateBufferingStatus(mp.duration / 100 * percent)
        }
        // Maps the player's buffering start and end events onto Buffering and Playing, so the play
        // button shows a stall in the stream.
        setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mediaPlayerState = MediaPlayerState.Buffering
                delegate?.updatePlayButton()
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mediaPlayerState = MediaPlayerState.Playing
                delegate?.updatePlayButton()
            }
            true
        }
        setOnPreparedListener {
            // The state is still Buffering here, from startNewMedia. A successful speed change
            // therefore leaves the state alone and only applies the stored speed.
            setPlaybackSpeed(app.audioBookMediaPlayerPlaybackSpeed)
            // A player that rejected the speed has been released and set back to NotStarted.
            if (mediaPlayerState == MediaPlayerState.NotStarted) return@setOnPreparedListener
            // Playback starts before the seek, so a resumed chapter jumps to currentTiming. A new
            // chapter has 0 there and stays at the start.
            it.start()
            it.seekTo(currentTiming)
            // Replaces the duration taken from the chapter metadata in setCurrentChapterData with
            // the real stream length.
            totalTiming = it.duration
            mediaPlayerState = MediaPlayerState.Playing
            delegate?.updatePlayButton()
            downloadNotificationIcon()
        }
    }

    /**
     * Main-thread handler and runnable for the one-second tick. Both are created in
     * activateHandler from onCreate, and the callback is removed in onDestroy.
     */
    private lateinit var mediaPlayerHandler: Handler
    private lateinit var mediaPlayerRunnable: Runnable
    /**
     * null until the first createChaptersList. initMediaData treats null as a first load.
     */
    var bookData: BookMeta? = null
    /**
     * UI callback. It may be null when no screen is attached, and each call goes through ?.
     */
    var delegate: AudioBookMediaPlayerDelegate? = null
    /**
     * A flat list in book order that mixes SectionMeta headers and ChapterData entries. Navigation
     * walks it and skips the headers, and the delegate builds its list from it.
     */
    var chapters: MutableList<Any?> = mutableListOf()
    /**
     * Set only by a user pause in playOrPauseMedia. It keeps a focus regain from restarting audio
     * the user stopped.
     */
    private var playerManuallyPaused: Boolean = false
    /**
     * Written on the executor thread before showNotification is posted. showNotification is only
     * reached through that post, so the icon is set before it is read.
     */
    private lateinit var notificationLargeIcon: Bitmap

    /**
     * Position in milliseconds. Each assignment, including the one from the per-second tick, makes
     * the delegate refresh the elapsed time.
     */
    var currentTiming: Int = 0
        set(value) {
            field = value
            delegate?.updateOnGoingTime()
        }

    /**
     * Chapter length in milliseconds. Each assignment makes the delegate refresh the total time.
     */
    var totalTiming: Int = 0
        set(value) {
            field = value
            delegate?.updateTotalTime()
        }

    /*
    Timer related code start
     */
    var timerActive = false
    /**
     * Sleep timer milliseconds, counted by the tick only while Playing. Once it reaches
     * timerEndTime the player stops. With timerEndTime 900000 that takes 900 ticks of playback.
     */
    var ongoingTimerTime = 0
    var timerEndTime = 0
    /*
    Timer related code end
     */

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The session only supplies metadata and the token for the notification's MediaStyle.
        mediaSession = MediaSessionCompat(this, "playerAudio")
        // Ticking starts at creation, before anything plays. Ticks do nothing unless the state is
        // Playing.
        activateHandler()
        audioFocusChangeListener =
            AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        // Resume the playback
                        mediaPlayer?.setVolume(1.0f, 1.0f)
                        // A pause the user chose stays in force. Only a pause caused by focus loss
                        // resumes automatically, because playerManuallyPaused is cleared only in
                        // resume() and startNewMedia().
                        if (!playerManuallyPaused) resume()
                    }

                    // Ducking applies only while Playing. The AUDIOFOCUS_GAIN branch restores full
                    // volume.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        // Lower the volume as you don't want to play the audio where the other audio is
                        mediaPlayer?.let {
                            if (mediaPlayerState == MediaPlayerState.Playing) {
                                it.setVolume(0.1F, 0.1F)
                            }
                        }
                    }

                    // These pauses leave playerManuallyPaused false, so a later AUDIOFOCUS_GAIN
                    // resumes playback.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                        // Pause the playback
                        pauseMediaPlayer()
                    }
                }
            }

        // Built only on API 26+, the only levels where releaseAudioFocus reads it, so on older
        // levels the uninitialized lateinit is not read. audioFocusGained builds its own request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()

            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setWillPauseWhenDucked(false)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()
        }
    }

    /**
     * Each bind returns a new MyBinder, and its getServices hands out this service instance for
     * direct method calls.
     */
    override fun onBind(intent: Intent?): IBinder {
        return MyBinder()
    }

    /**
     * The action name comes from the "MediaPlayerActionKeyValue" extra. A missing or unknown value
     * does nothing. START_NOT_STICKY means the system does not recreate the service after killing
     * it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mediaPlayerAction = intent?.extras?.getString("MediaPlayerActionKeyValue")
        when (mediaPlayerAction) {
            MediaPlayerActions.PlayPause.action() -> {
                playOrPauseMedia()
            }
            MediaPlayerActions.Stop.action() -> {
                stopMediaPlayer()
            }
            MediaPlayerActions.PlayNext.action() -> {
                playNextChapter()
            }
            MediaPlayerActions.PlayPrevious.action() -> {
                playPreviousChapter()
            }
            // Only redraws the notification, which also puts the service in the foreground through
            // startForeground.
            MediaPlayerActions.ServiceBind.action() -> {
                downloadNotificationIcon()
            }
        }
        return START_NOT_STICKY
    }

    inner class MyBinder : Binder() {
        fun getServices(): AudioBookMediaPlayerService {
            return this@AudioBookMediaPlayerService
        }
    }

    /**
     * Chooses one of three cases. A first load builds the list, a different book stops playback
     * and rebuilds, and a different chapter of the same book stops playback and switches. The same
     * chapter changes nothing but the timing. None of the cases starts playback.
     */
    fun initMediaData(
        bookId: Int,
        sectionId: Int,
        chapterId: Int,
        timing: Int,
    ) {
        when {
            bookData == null -> {
                createChaptersList(
                    bookId,
                    sectionId,
                    chapterId
                )
            }
            // Stopping before the rebuild keeps the old book's stream from playing under the new
            // book's data. isAdBreak is raised on each switch.
            bookId != this.bookId -> {
                if (mediaPlayerState != MediaPlayerState.NotStarted) {
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayerState = MediaPlayerState.NotStarted
                }
                app.isAdBreak = true
                createChaptersList(
                    bookId,
                    sectionId,
                    chapterId
                )
            }
            sectionId != currentChapterData.sectionId || chapterId != currentChapterData.chapterId -> {
                if (mediaPlayerState != MediaPlayerState.NotStarted) {
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayerState = MediaPlayerState.NotStarted
                }
                app.isAdBreak = true
                setCurrentChapterData(sectionId, chapterId)
            }
        }
        // Applied in every case, even when nothing else changed. A started player is not sought
        // here, and the next tick while Playing replaces this value with the player's position.
        currentTiming = timing
        delegate?.updatePlayButton()
        downloadNotificationIcon()
    }

    /**
     * A different book only loads data through initMediaData and does not play. A different
     * chapter in the same book starts playing at lastPlayedTiming. Clicking the current chapter
     * does nothing.
     */
    fun playNewChapter(
        clickedBookId: Int,
        clickedSectionId: Int,
        clickedChapterId: Int,
        lastPlayedTiming: Int,
    ) {
        when {
            clickedBookId != bookId -> {
                initMediaData(
                    clickedBookId,
                    clickedSectionId,
                    clickedChapterId,
                    lastPlayedTiming
                )
            }
            clickedSectionId != currentChapterData.sectionId || clickedChapterId != currentChapterData.chapterId -> {
                setCurrentChapterData(clickedSectionId, clickedChapterId)
                currentTiming = lastPlayedTiming
                startNewMedia()
                delegate?.scrollRvToPosition()
            }
        }
    }

    /**
     * At the first chapter the delegate shows a toast and nothing else happens, with no
     * wrap-around. Otherwise the previous chapter plays from 0.
     */
    fun playPreviousChapter() {
        if (chapters.filterIsInstance<ChapterData>()
                .first() == currentChapterData
        ) {
            delegate?.showToast("\u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0baa\u0bc1\u0ba4\u0bcd\u0ba4\u0b95\u0ba4\u0bcd\u0ba4\u0bbf\u0ba9\u0bcd \u0ba4\u0bca\u0b9f\u0b95\u0bcd\u0b95\u0ba4\u0bcd\u0ba4\u0bbf\u0bb2\u0bcd \u0b87\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0bc0\u0bb0\u0bcd\u0b95\u0bb3\u0bcd")
        } else {
            currentTiming = 0
            currentChapterData = getPrevChapter()
            startNewMedia()
        }
    }

    /**
     * The current chapter is compared with the list's last entry. When they are equal a toast is
     * shown; otherwise the next chapter plays from 0.
     */
    fun playNextChapter() {
        if (currentChapterData == chapters.last()) {
            delegate?.showToast("\u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0baa\u0bc1\u0ba4\u0bcd\u0ba4\u0b95\u0ba4\u0bcd\u0ba4\u0bbf\u0ba9\u0bcd \u0bae\u0bc1\u0b9f\u0bbf\u0bb5\u0bbf\u0bb2\u0bcd \u0b87\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0bc0\u0bb0\u0bcd\u0b95\u0bb3\u0bcd")
        } else {
            currentTiming = 0
            currentChapterData = getNextChapter()
            startNewMedia()
        }
    }

    /**
     * Skips 30000 ms, 30 seconds. For example, from 95000 ms a backward skip seeks to 65000.
     * currentTiming updates at once instead of waiting for the tick.
     */
    fun skipForwardOrBackward(isBackward: Boolean) {
        if (mediaPlayerState != MediaPlayerState.NotStarted) {
            var nowPlayingTiming = mediaPlayer!!.currentPosition
            if (isBackward) {
                nowPlayingTiming -= 30000
                mediaPlayer?.seekTo(nowPlayingTiming)
            } else {
                nowPlayingTiming += 30000
                mediaPlayer?.seekTo(nowPlayingTiming)
            }
            currentTiming = nowPlayingTiming
        }
    }

    /**
     * Ignored while NotStarted. currentTiming is not set here; the next tick reads the new
     * position from the player.
     */
    fun seekTo(newPos: Int?) {
        if (mediaPlayerState != MediaPlayerState.NotStarted && mediaPlayer != null) {
            mediaPlayer?.apply {
                seekTo(newPos!!)
            }
        }
    }

    /**
     * Applies the speed only on API 23+. Any started state other than Buffering, including Paused,
     * is marked Playing afterwards, unless the player rejected the speed.
     */
    fun setPlaybackSpeed(speed: Float) {
        // A no-op while NotStarted, so the speed is not stored here. The prepared listener applies
        // the stored app speed when playback begins.
        if (mediaPlayerState != MediaPlayerState.NotStarted) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mediaPlayerState != MediaPlayerState.NotStarted) {
                        mediaPlayer?.apply {
                            this.playbackParams = PlaybackParams().setSpeed(speed)
                        }
                        // Saved only after the player has accepted the params, so a rejected speed
                        // is never stored.
                        app.audioBookMediaPlayerPlaybackSpeed = speed
                        delegate?.updatePlaybackSpeedButton()
                    }
                }
            } catch (e: Exception) {
                // If the player rejects the params, it is released and nulled, the state goes back
                // to NotStarted, and the stored speed falls back to 1.15f.
                mediaPlayer?.reset()
                mediaPlayer?.release()
                mediaPlayer = null
                mediaPlayerState = MediaPlayerState.NotStarted
                app.audioBookMediaPlayerPlaybackSpeed = 1.15f
                delegate?.updatePlaybackSpeedButton()
            }
            if (mediaPlayer == null) {
                delegate?.updatePlayButton()
                downloadNotificationIcon()
            } else if (mediaPlayerState != MediaPlayerState.Buffering) {
                mediaPlayerState = MediaPlayerState.Playing
                delegate?.updatePlayButton()
                downloadNotificationIcon()
            }
        }
    }

    fun stopMediaPlayer() {
        // A playing player is stopped and reset, and a preparing one reset, so it never starts. In
        // every case the sleep timer is cleared, the notification is removed and the service
        // stops itself.
        if (mediaPlayerState == MediaPlayerState.Playing) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
        } else if (mediaPlayerState == MediaPlayerState.Buffering) {
            mediaPlayer?.reset()
        }
        mediaPlayerState = MediaPlayerState.NotStarted
        delegate?.updatePlayButton()
        // Clearing the timer here means a later start does not reuse an old countdown.
        ongoingTimerTime = 0
        timerActive = false
        stopForeground(true)
        stopSelf()
    }

    /**
     * Playing pauses and records a user pause. Paused resumes and NotStarted starts the current
     * chapter at currentTiming, each only after focus is granted. Buffering is ignored.
     */
    fun playOrPauseMedia() {
        when (mediaPlayerState) {
            MediaPlayerState.Playing -> {
                playerManuallyPaused = true
                pauseMediaPlayer()
            }
            MediaPlayerState.Paused -> {
                if (audioFocusGained()) {
                    resume()
                }
            }
            MediaPlayerState.NotStarted -> {
                if (audioFocusGained()) {
                    startNewMedia()
                }
            }
            else -> {}
        }
    }

    /**
     * Acts only from Playing, so focus loss during Buffering does not pause preparation.
     */
    fun pauseMediaPlayer() {
        if (mediaPlayerState == MediaPlayerState.Playing) {
            mediaPlayer?.pause()
            mediaPlayerState = MediaPlayerState.Paused
            delegate?.updatePlayButton()
            downloadNotificationIcon()
        }
    }

    /**
     * Rebuilds chapters from the book metadata. A section header is added only when
     * hasAtLeastOneAudio finds a chapter longer than 1. Within it, chapters with a duration above
     * 0 are added. Durations [0, 1] drop the whole section, and [0, 5] give the header plus the
     * second chapter only.
     */
    private fun createChaptersList(
        newBookId: Int,
        openedSectionId: Int,
        openedChapterId: Int,
    ) {
        // Create the list based on the chapters
        bookData = app.loadAudioBookMeta(newBookId)
        chapters = mutableListOf()
        bookData?.apply {
            for (sectionMeta in sections) {
                if (hasAtLeastOneAudio(sectionMeta.audioChapters)) {
                    chapters.add(SectionMeta(sectionMeta.id, sectionMeta.title))
                    sectionMeta.audioChapters.forEach { chapterData ->
                        if (chapterData.chapterDuration > 0) {
                            // The stream address is built from the book id and each chapter's
                            // section and chapter ids.
                            val chapterAudioUrl = "https://media.example/audio-book/tamil/" +
                                    "${this.id}/${this.id}_${chapterData.sectionId}_${chapterData.chapterId}.mp3"
                            chapters.add(
                                ChapterData(
                                    chapterData.sectionId,
                                    chapterData.chapterId,
                                    chapterData.chapterName,
                                    chapterData.chapterDuration,
                                    chapterAudioUrl
                                )
                            )
                        }
                    }
                }
            }
        }
        // The opened section and chapter must be among the listed audio chapters, otherwise first
        // throws NoSuchElementException. Selection happens before the delegate redraws and
        // scrolls, so the scroll targets the right row.
        setCurrentChapterData(openedSectionId, openedChapterId)
        delegate?.setChaptersRv()
        delegate?.scrollRvToPosition()
    }

    /**
     * Returns true at the first chapter whose duration is strictly greater than 1.
     */
    private fun hasAtLeastOneAudio(audioChapters: MutableList<ChapterData>): Boolean {
        audioChapters.forEach { chapterData ->
            if (chapterData.chapterDuration > 1) {
                return true
            }
        }
        return false
    }

    /**
     * totalTiming takes the metadata duration here, and the prepared listener replaces it with the
     * stream's duration.
     */
    private fun setCurrentChapterData(
        openedSectionId: Int,
        openedChapterId: Int,
    ) {
        currentChapterData = chapters.filterIsInstance<ChapterData>().first { chapterData ->
            chapterData.sectionId == openedSectionId && chapterData.chapterId == openedChapterId
        }
        totalTiming = currentChapterData.chapterDuration
    }

    /**
     * Scans forward and skips headers. With [S1, C1, C2, S2, C3] and current C2 it passes S2 and
     * returns C3. From C3 there is nothing after it, so it wraps to C1. A current entry missing
     * from the list (indexOf -1) scans from 0.
     */
    private fun getNextChapter(): ChapterData {
        val currentIndex = chapters.indexOf(currentChapterData)
        if (currentIndex + 1 < chapters.size) {
            for (index in currentIndex + 1 until chapters.size) {
                if (chapters[index] is ChapterData) {
                    return chapters[index] as ChapterData
                }
            }
        }
        // If no chapter data found then get the 1st chapter
        return chapters.filterIsInstance<ChapterData>()
            .first()
    }

    /**
     * Scans backward and skips headers. With [S1, C1, S2, C2] and current C2 it passes S2 and
     * returns C1. From C1 only S1 remains, so the fallback returns C1 again.
     */
    private fun getPrevChapter(): ChapterData {
        val currentIndex = chapters.indexOf(currentChapterData)
        if (currentIndex - 1 >= 0) {
            for (index in currentIndex - 1 downTo 0) {
                if (chapters[index] is ChapterData) {
                    return chapters[index] as ChapterData
                }
            }
        }
        // If no chapter data found then get the 1st chapter
        return chapters.filterIsInstance<ChapterData>()
            .first()
    }

    /**
     * Each call starts a new single-thread executor, shut down once its download ends, and
     * downloads the cover again. The network read stays off the main thread.
     */
    private fun downloadNotificationIcon() {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val handler: Handler = Handler(Looper.getMainLooper())
        // Captures the state when the request is made, so the post can tell whether a stop came
        // after it.
        val requestedState = mediaPlayerState

        executor.execute {
            // Task for background work
            try {
                val url = URL("https://content.example/books/store/tamil/" + "${bookId}.png")
                val inputStream: InputStream = url.openStream()
                // A null from decodeStream fails Kotlin's non-null check on bitmap. That
                // exception, like a network failure, lands in the catch and the fallback drawable
                // is used.
                val bitmap: Bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                notificationLargeIcon = bitmap
            } catch (e: Exception) {
                notificationLargeIcon = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.no_image
                )
            }

            // Posts back to the main thread, so showNotification and startForeground run there.
            handler.post {
                // Task for main (UI) thread
                // A stop, error or chapter end since the request has set the notification itself; a stop removed it.
                if (mediaPlayerState == MediaPlayerState.NotStarted && requestedState != MediaPlayerState.NotStarted) return@post
                showNotification()
            }
        }
        // shutdown lets the queued task finish and then ends the thread.
        executor.shutdown()

    }

    /**
     * Rebuilds the whole notification and posts it with startForeground under id 1. Each call
     * replaces the previous notification.
     */
    private fun showNotification() {
        val mainActivityIntent = Intent(
            this,
            LaunchActivity::class.java
        )
        val bookTitle: String =
            if (bookData == null) {
                "Loading"
            } else {
                getCurrentPlayingAudioBookName()
            }

        // getActivities stacks the launch screen under the player screen, so Back from the player
        // returns to the launch screen.
        val mediaPlayerActivityIntent = Intent(
            this,
            AudioBookMediaPlayerActivity::class.java
        ).apply {
            putExtra("MediaPlayerIntentFrom", "IntentFromNotification")
        }

        // All four broadcasts go to the same receiver with request code 0. Their different actions
        // make them separate PendingIntents.
        val playPauseIntent =
            Intent(
                this,
                AudioBookMediaPlayerNotificationReceiver::class.java
            ).setAction(
                MediaPlayerActions.PlayPause.action()
            )
        val playPreviousIntent =
            Intent(
                this,
                AudioBookMediaPlayerNotificationReceiver::class.java
            ).setAction(
                MediaPlayerActions.PlayPrevious.action()
            )
        val playNextIntent =
            Intent(
                this,
                AudioBookMediaPlayerNotificationReceiver::class.java
            ).setAction(
                MediaPlayerActions.PlayNext.action()
            )
        val stopIntent =
            Intent(
                this,
                AudioBookMediaPlayerNotificationReceiver::class.java
            ).setAction(MediaPlayerActions.Stop.action())

        val pendingIntent: PendingIntent
        val playPendingIntent: PendingIntent
        val playPreviousPendingIntent: PendingIntent
        val playNextPendingIntent: PendingIntent
        val closePendingIntent: PendingIntent

        // FLAG_IMMUTABLE exists only from API 23, so older levels pass FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent =  // this PendingIntent will use our FLAG_IMMUTABLE flag meaning the system
                // cannot modify our given Intent
                PendingIntent.getActivities(
                    this, 0, arrayOf(
                        mainActivityIntent,
                        mediaPlayerActivityIntent
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            playPendingIntent = PendingIntent.getBroadcast(
                this, 0,
                playPauseIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            playPreviousPendingIntent = PendingIntent.getBroadcast(
                this, 0,
                playPreviousIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            playNextPendingIntent = PendingIntent.getBroadcast(
                this, 0,
                playNextIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            closePendingIntent = PendingIntent.getBroadcast(
                this, 0,
                stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            pendingIntent =
                PendingIntent.getActivities(
                    this, 0, arrayOf(
                        mainActivityIntent,
                        mediaPlayerActivityIntent
                    ),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            playPendingIntent = PendingIntent.getBroadcast(
                this, 0,
                playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            playPreviousPendingIntent = PendingIntent.getBroadcast(
                this, 0,
                playPreviousIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            playNextPendingIntent = PendingIntent.getBroadcast(
                this, 0,
                playNextIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            closePendingIntent = PendingIntent.getBroadcast(
                this, 0,
                stopIntent, PendingIntent.FLAG_CANCEL_CURRENT
            )
        }
        var notification = NotificationCompat.Builder(this, "AudioBookChannelId").apply {
            setSmallIcon(android.R.drawable.ic_media_play)
            setLargeIcon(notificationLargeIcon)
            setContentTitle(bookTitle)
            setContentText(getCurrentPlayingAudioBookChapterName())
            priority = NotificationCompat.PRIORITY_HIGH
            setContentIntent(pendingIntent)
            // Ongoing notifications cannot be swiped away, so stop goes through the stop button or
            // stopMediaPlayer.
            setOngoing(true)
            setShowWhen(false)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val mediaSessionMetaData = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, bookTitle)
                .putString(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    getCurrentPlayingAudioBookChapterName()
                )
                .build()
            mediaSession.setMetadata(mediaSessionMetaData)
        }

        // Before playback only the stop button is shown, and the compact view lists no actions.
        if (mediaPlayerState == MediaPlayerState.NotStarted) {
            notification = notification.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "stop",
                closePendingIntent
            )
            val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
            notification = notification.setStyle(
                mediaStyle
                    .setMediaSession(mediaSession.sessionToken)
            )
        } else {
            // The previous and next buttons appear only for rewarded users.
            if (app.isUserRewarded) {
                notification = notification.addAction(
                    android.R.drawable.ic_media_previous,
                    "previous",
                    playPreviousPendingIntent
                )
                notification = notification.addAction(
                    android.R.drawable.ic_media_next,
                    "next",
                    playNextPendingIntent
                )
            }
            // Buffering shows pause just as Playing does, so a tap during preparation is routed to
            // playOrPauseMedia.
            notification = notification.addAction(
                when(mediaPlayerState) {
                    MediaPlayerState.Playing -> {
                        android.R.drawable.ic_media_pause
                    }
                    MediaPlayerState.Buffering -> {
                        android.R.drawable.ic_media_pause
                    }
                    else -> {
                        android.R.drawable.ic_media_play
                    }
                },
                "play",
                playPendingIntent
            )
            notification = notification.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "stop",
                closePendingIntent
            )
            // With a rewarded user the action order is previous, next, play, stop, so play is
            // index 2. Otherwise the order is play, stop, so index 0 is play.
            val mediaStyle =
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(
                        if (app.isUserRewarded) 2 else 0
                    ) //which actions display in compact view
            notification = notification.setStyle(
                mediaStyle
                    .setMediaSession(mediaSession.sessionToken)
            )
        }
        startForeground(1, notification.build())
    }

    /**
     * currentChapterData must hold a playable chapter. The state changes to Buffering before the
     * notification is redrawn, so it shows a pause button. Playback itself begins in the prepared
     * listener.
     */
    private fun startNewMedia() {
        delegate?.scrollRvToPosition()
        // A new chapter playing ends a pause the user chose.
        playerManuallyPaused = false
        mediaPlayerState = MediaPlayerState.Buffering
        delegate?.updatePlayButton()
        downloadNotificationIcon()
        mediaPlayer?.apply {
            reset()
            setDataSource(currentChapterData.audioUrl)
            prepareAsync()
        }
    }

    private fun resume() {
        // Asks for focus again, so focus regains and user taps both go through a fresh request.
        if (mediaPlayerState == MediaPlayerState.Paused && audioFocusGained()) {
            playerManuallyPaused = false
            mediaPlayer?.start()
            mediaPlayerState = MediaPlayerState.Playing
            delegate?.updatePlayButton()
            downloadNotificationIcon()
        }
    }

    @Suppress("DEPRECATION")
    private fun audioFocusGained(): Boolean {
        // Below API 26 this requests AUDIOFOCUS_GAIN on STREAM_MUSIC. On API 26+ it builds a new
        // AUDIOFOCUS_GAIN request with delayed gain disabled, so only GRANTED counts as success.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val res = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()

            val audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setWillPauseWhenDucked(false)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()

            audioManager.requestAudioFocus(audioFocusRequest)
        }
        return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Each tick while Playing copies the position, adds 1000 ms to the sleep timer, saves the
     * position and checks the timer end.
     */
    private fun activateHandler() {
        mediaPlayerHandler = Handler(Looper.getMainLooper())
        mediaPlayerRunnable = object : Runnable {
            override fun run() {
                if (mediaPlayerState == MediaPlayerState.Playing) {
                    currentTiming = mediaPlayer!!.currentPosition
                    ongoingTimerTime += 1000
                    updateLastTiming()
                    if (timerActive) {
                        delegate?.updateTimerStatus()
                        if (ongoingTimerTime >= timerEndTime) {
                            stopMediaPlayer()
                        }
                    }
                }
                // Reposts whatever the state is, so the tick keeps running until onDestroy removes
                // it.
                mediaPlayerHandler.postDelayed(this, 1000)
            }
        }
        mediaPlayerHandler.post(mediaPlayerRunnable)
    }

    private fun updateLastTiming() {
        // bookId is 0 when no book is loaded, so nothing is saved before a book is loaded.
        if (bookId != 0) {
            app.setAudioBookLastTiming(
                bookId,
                currentChapterData.sectionId,
                currentChapterData.chapterId,
                currentTiming
            )
        }
    }

    fun getCurrentPlayingAudioBookName(): String {
        return bookData?.title ?: ""
    }

    /**
     * Finds the section header whose id matches the current chapter's section. It returns "" when
     * there is none, for example before a book is loaded.
     */
    fun getCurrentPlayingAudioBookSectionName(): String {
        return chapters.filterIsInstance<SectionMeta>().filter { sectionMeta ->
            sectionMeta.id == currentChapterData.sectionId
        }.let {
            if(it.any()) {
                it.first().title
            } else {
                ""
            }
        }
    }

    fun getCurrentPlayingAudioBookChapterName(): String {
        return currentChapterData.chapterName
    }

    /**
     * Passing null detaches the UI. Later calls then skip all delegate updates.
     */
    fun setCallback(callbacks: AudioBookMediaPlayerDelegate?) {
        delegate = callbacks
    }

    @Suppress("DEPRECATION")
    private fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        } else {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        }
    }

    /**
     * 0 means no book is loaded, and updateLastTiming uses that value as a check.
     */
    val bookId: Int
        get() {
            return bookData?.id ?: 0
        }

    /**
     * Swiping the app from recents removes the notification and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
        mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        releaseAudioFocus()
        // Saved before the state resets, while bookData still names the loaded book.
        app.setLastPlayedAudioBookId(bookId)
        currentTiming = 0
        ongoingTimerTime = 0
        timerActive = false
        mediaPlayerState = MediaPlayerState.NotStarted
    }
}
