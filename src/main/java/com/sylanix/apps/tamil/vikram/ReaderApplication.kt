/*
 * Holds app-wide state: plain fields that screens share in memory, and settings kept in one
 * private SharedPreferences file under "Pref" keys. It also reads a book's JSON file from
 * filesDir, either whole for the reader or as BookMeta for the audio player. It tracks shelf,
 * downloaded and favourite ids as well. Writes use apply(), so they reach disk in the background
 * while later reads already see them.
 */
package com.sylanix.apps.tamil.vikram

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import com.sylanix.apps.tamil.vikram.data.AudioBookData
import com.sylanix.apps.tamil.vikram.data.BookMeta
import com.sylanix.apps.tamil.vikram.data.ChapterData
import com.sylanix.apps.tamil.vikram.data.SectionMeta
import org.json.JSONObject
import java.io.File

class ReaderApplication : Application() {

    /**
     * The preferences file is opened on first access, not at construction.
     */
    private val settings: SharedPreferences by lazy {
        getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
    }

    /**
     * Set when a chapter ends for a user without the reward; the next play shows an interstitial.
     */
    var isAdBreak = false

    /**
     * The audio book chosen by the screen that opens the player, downloaded when not on the device.
     */
    var audioBookData: AudioBookData? = null

    /**
     * The book file opened by [setBookData] for the reader.
     */
    var bookData: JSONObject? = null

    /**
     * Screens opened from the articles list, across its instances; the list counts as the first.
     */
    var activityOpenCount = 1

    /**
     * Bought ad removal. There is no store here, so it stays unpaid.
     */
    var adsRemoved = false

    var articleViewed = false

    var favoriteArticles: List<String> = listOf()

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android O; creating this one at start-up means it
        // is there before any notification uses its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    "AudioBookChannelId", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    /**
     * True only within 12 hours of [setRewardedTimeStamp].
     */
    var isUserRewarded: Boolean
        get() = settings.getBoolean("PrefUserRewarded", false) &&
                System.currentTimeMillis() - settings.getLong("PrefRewardedTimeStamp", 0) < 12 * 60 * 60 * 1000L
        set(value) = settings.edit().putBoolean("PrefUserRewarded", value).apply()

    /**
     * The setter of isUserRewarded writes only the flag, and this call starts its 12-hour window
     * of 43,200,000 ms, so both are needed. With no stored time the window starts at 0 and the
     * reward reads as expired.
     */
    fun setRewardedTimeStamp() {
        settings.edit().putLong("PrefRewardedTimeStamp", System.currentTimeMillis()).apply()
    }

    var audioBookMediaPlayerPlaybackSpeed: Float
        get() = settings.getFloat("PrefAudioBookPlaybackSpeed", 1.0f)
        set(value) = settings.edit().putFloat("PrefAudioBookPlaybackSpeed", value).apply()

    /**
     * The saved position of the book as "section-chapter-position", or null when none was saved.
     */
    fun getAudioBookLastTiming(bookId: Int): String? {
        return settings.getString("PrefAudioBookLastTiming$bookId", null)
    }

    /**
     * For book 5, section 2, chapter 3 at 65000 ms, this stores "2-3-65000" under
     * "PrefAudioBookLastTiming5".
     */
    fun setAudioBookLastTiming(bookId: Int, sectionId: Int, chapterId: Int, timing: Int) {
        settings.edit().putString("PrefAudioBookLastTiming$bookId", "$sectionId-$chapterId-$timing").apply()
    }

    /**
     * 0 means no book has been played yet.
     */
    val lastPlayedAudioBookId: Int
        get() = settings.getInt("PrefLastPlayedAudioBookId", 0)

    fun setLastPlayedAudioBookId(bookId: Int) {
        settings.edit().putInt("PrefLastPlayedAudioBookId", bookId).apply()
    }

    /**
     * Book 12 is read from filesDir/12/12.json; a missing file or bad JSON throws to the caller.
     */
    private fun readBookFile(bookId: Int) = JSONObject(File(filesDir, "$bookId/$bookId.json").readText())

    /**
     * Every key but "audio_title_color" is read with get*, so any missing one throws
     * JSONException; the colour is null when absent. Each chapter also carries its section's id,
     * and audioUrl keeps its default.
     */
    fun loadAudioBookMeta(bookId: Int): BookMeta {
        val book = readBookFile(bookId)
        val sections = mutableListOf<SectionMeta>()
        val sectionArray = book.getJSONArray("sections")
        for (i in 0 until sectionArray.length()) {
            val section = sectionArray.getJSONObject(i)
            val chapters = mutableListOf<ChapterData>()
            val chapterArray = section.getJSONArray("chapters")
            for (j in 0 until chapterArray.length()) {
                val chapter = chapterArray.getJSONObject(j)
                chapters.add(
                    ChapterData(section.getInt("id"), chapter.getInt("id"), chapter.getString("title"), chapter.getInt("duration"))
                )
            }
            sections.add(SectionMeta(section.getInt("id"), section.getString("title"), chapters))
        }
        return BookMeta(book.getInt("id"), book.getString("title"), book.optString("audio_title_color", null), sections)
    }

    fun setBookData(bookId: Int) {
        bookData = readBookFile(bookId)
    }

    fun hasLocalAssetFile(directory: String, fileName: String): Boolean {
        return File(directory, fileName).exists()
    }

    /**
     * Ids are stored as one comma-joined string. The empty default splits into a single empty
     * piece, which the filter drops, giving an empty set. A non-numeric piece throws.
     */
    private fun savedIds(key: String): Set<Int> {
        return settings.getString(key, "")!!.split(",").filter { it.isNotEmpty() }.map { it.toInt() }.toSet()
    }

    /**
     * Adding an id already present changes nothing: "3,7" plus 7 stays "3,7", while plus 9 gives
     * "3,7,9".
     */
    internal fun saveId(key: String, id: Int) {
        settings.edit().putString(key, (savedIds(key) + id).joinToString(",")).apply()
    }

    val shelfBookIds: Set<Int>
        get() = savedIds("PrefShelfBookIds")

    val downloadedAudioBookIds: Set<Int>
        get() = savedIds("PrefAudioShelfBookIds")

    fun bookDownloaded(bookId: Int) {
        settings.edit().putLong("PrefBookDownloadedTime$bookId", System.currentTimeMillis()).apply()
    }

    /**
     * Favourite articles as "id~~title~~short_desc~~thumbnail_url" entries, one a line.
     */
    fun loadFavouriteArticles() {
        // Replaces the in-memory list, so favoriteArticles stays empty until this runs.
        favoriteArticles = settings.getString("PrefFavouriteArticles", "")!!.split("\n").filter { it.isNotEmpty() }
    }

    /**
     * False both when there is no active network and when it is not connected.
     */
    @Suppress("DEPRECATION")
    val isDeviceOnline: Boolean
        get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}

/**
 * These ids come back through shelfBookIds, and the ones from updateAudioShelf through
 * downloadedAudioBookIds.
 */
fun updateShelf(app: ReaderApplication, book: AudioBookData) {
    app.saveId("PrefShelfBookIds", book.id)
}

fun updateAudioShelf(app: ReaderApplication, book: AudioBookData) {
    app.saveId("PrefAudioShelfBookIds", book.id)
}
