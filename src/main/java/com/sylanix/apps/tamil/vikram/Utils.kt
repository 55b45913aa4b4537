/*
 * Shared helpers for logging, analytics, time text and dialogs, plus three jobs that leave the
 * main thread: fetching an image, POSTing JSON and downloading a zip. Those three run on one
 * cached thread pool. Each posts its outcome back through a Handler on the main looper, so its
 * callback may touch views.
 */
package com.sylanix.apps.tamil.vikram

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

const val adIdInterstitial = "ca-app-pub-3940256099942544/1033173712"
const val adIdRewarded = "ca-app-pub-3940256099942544/5224354917"

/**
 * A cached pool makes threads as needed and reuses idle ones, so parallel jobs do not wait on each
 * other.
 */
private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()

fun log(message: String) {
    Log.d("Vikram", message)
}

fun sendFirebaseEvent(firebaseAnalytics: FirebaseAnalytics, event: String) {
    // The event is logged with an empty parameter bundle.
    firebaseAnalytics.logEvent(event, Bundle())
}

/**
 * 65000 gives "01:05".
 */
fun Int.milliSecondsToMinutesAndSeconds(): String {
    // Minutes are not capped at 60: 3,700,000 ms gives "61:40".
    return String.format("%02d:%02d", this / 60000, this / 1000 % 60)
}

/**
 * The callback runs once the message goes, by OK or, when cancelable, by back.
 */
fun Activity.showMessage(title: String, message: String, isCancelable: Boolean = true, okButtonCallback: () -> Unit) {
    // OK has no listener of its own but still dismisses the dialog, so the dismiss listener covers
    // OK, back and any other dismissal.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(isCancelable)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { okButtonCallback() }
        .show()
}

fun Activity.askUser(
    title: String, message: String, positive: Pair<String, () -> Unit>, negative: Pair<String, () -> Unit>,
    isCancelable: Boolean = true
) {
    // No cancel or dismiss listener is set, so leaving by back runs neither callback.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(isCancelable)
        .setPositiveButton(positive.first) { _, _ -> positive.second() }
        .setNegativeButton(negative.first) { _, _ -> negative.second() }
        .show()
}

/**
 * Fetches the image off the main thread; [R.drawable.no_image] shows when it can't be had.
 */
fun Context.showImage(url: String, imageView: ImageView) {
    val handler = Handler(Looper.getMainLooper())
    backgroundExecutor.execute {
        val bitmap = try {
            // An unreachable URL throws into the catch, and data that is not an image makes
            // decodeStream give null; both end in no_image.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            log(e.toString())
            null
        }
        handler.post {
            if (bitmap != null) imageView.setImageBitmap(bitmap) else imageView.setImageResource(R.drawable.no_image)
        }
    }
}

/**
 * POSTs the JSON off the main thread; the callback runs on the main thread with the reply as an
 * object or an array.
 */
fun httpPostJSON(
    url: String, request: JSONObject, callback: (success: Boolean, code: Int, response: JSONObject?, responseArray: JSONArray?) -> Unit
) {
    val handler = Handler(Looper.getMainLooper())
    backgroundExecutor.execute {
        // Stays 0 when no response arrives, so the callback then gets code 0.
        var code = 0
        var reply: Any? = null
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            code = connection.responseCode
            // Error replies are read from errorStream, so the server's error body still reaches
            // the callback.
            val body = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            // A body that is not JSON throws here, leaving the real code but no reply.
            if (!body.isNullOrBlank()) reply = JSONTokener(body).nextValue()
        } catch (e: Exception) {
            log(e.toString())
        }
        handler.post {
            // Success needs a 2xx code and a parsed reply. For example, 200 with "[1]" gives true
            // and the array, while 404 with "{}" gives false, 404 and the object.
            callback(code in 200..299 && reply != null, code, reply as? JSONObject, reply as? JSONArray)
        }
    }
}

/**
 * Android's JSONObject.put removes the key when the value is null; returning this lets calls
 * chain.
 */
fun JSONObject.arguments(arguments: Map<String, Any?>): JSONObject {
    arguments.forEach { (key, value) -> put(key, value) }
    return this
}

/**
 * has() is true for a key holding JSON null, so that null is returned, not the default.
 */
fun JSONObject.defaultIfNotFound(key: String, default: Any): Any {
    return if (has(key)) get(key) else default
}

/**
 * Downloads the zip behind a progress dialog, unzips it into filesDir/[folderName] and runs
 * [onSuccess]; any failure runs [onFailure]. Both run on the main thread.
 */
@Suppress("DEPRECATION")
fun downloadUpdatedAudioZipFile(
    activity: Activity, fileName: String, folderName: String, fileSize: Int, title: String, message: String,
    url: String, onSuccess: () -> Unit, onFailure: () -> Unit
) {
    val progressDialog = ProgressDialog(activity).apply {
        setTitle(title)
        setMessage(message)
        setCancelable(false)
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // Progress counts bytes read, so the bar fills only when fileSize is the download's size
        // in bytes.
        max = fileSize
        show()
    }
    val handler = Handler(Looper.getMainLooper())
    backgroundExecutor.execute {
        val downloaded = try {
            val zipFile = File(activity.cacheDir, fileName)
            val connection = URL(url).openConnection() as HttpURLConnection
            // Any code but 200, even another 2xx, counts as a failure.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode} for $url")
            connection.inputStream.use { input ->
                zipFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    // read gives -1 at the end of the stream, which ends the loop.
                    var count = input.read(buffer)
                    while (count >= 0) {
                        output.write(buffer, 0, count)
                        progressDialog.incrementProgressBy(count)
                        count = input.read(buffer)
                    }
                }
            }
            // Entries unpack under filesDir/folderName, overwriting files already there.
            val folder = File(activity.filesDir, folderName)
            ZipInputStream(zipFile.inputStream()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val file = File(folder, entry.name)
                    if (entry.isDirectory) file.mkdirs() else {
                        // Parent folders are made for each file, since a zip need not list its
                        // directories as entries.
                        file.parentFile?.mkdirs()
                        file.outputStream().use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            zipFile.delete()
        } catch (e: Exception) {
            log(e.toString())
            false
        }
        handler.post {
            // The dialog is closed before either callback runs.
            progressDialog.dismiss()
            if (downloaded) onSuccess() else onFailure()
        }
    }
}
