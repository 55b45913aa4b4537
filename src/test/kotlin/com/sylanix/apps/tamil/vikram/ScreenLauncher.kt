package com.sylanix.apps.tamil.vikram

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sylanix.apps.tamil.vikram.data.AudioBookData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * README's start commands: the host's part for one screen, not a test (surefire leaves it out
 * unless named). `mvn -q test -Dtest=ScreenLauncher -Dscreen=<Activity> [-Dextras=Key=value,...]
 * [-Dtap=<view id>] [-Dpng=<file>]` launches the Activity with those Intent extras (numbers as Int,
 * true/false as Boolean), creates the service it binds, follows the screens it starts, taps the view
 * named by tap once it settled, then prints the texts shown and writes a PNG of the top screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenLauncher {

    @Test
    fun launch() {
        val intent = Intent(app, Class.forName("com.sylanix.apps.tamil.vikram." + System.getProperty("screen")))
        if (System.getProperty("screen") == "LaunchActivity") intent.action = Intent.ACTION_MAIN
        System.getProperty("extras", "").split(",").filter { it.contains("=") }.forEach {
            val (key, value) = it.split("=", limit = 2)
            when {
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        // As the screen that lists the books would, for a book that is not on the device yet.
        if (intent.hasExtra("BookId")) app.audioBookData = AudioBookData(intent.getIntExtra("BookId", 0), "", 64)
        createPlayerService()

        var activity = follow(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get())
        System.getProperty("tap")?.let { id ->
            activity.findViewById<View>(activity.resources.getIdentifier(id, "id", activity.packageName)).performClick()
            activity = follow(activity)
        }

        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { printTexts(it.window!!.decorView) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "target/screen.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $png")
    }

    /** Lets the screen settle, then starts the screens it started, as the host would. */
    private fun follow(started: Activity): Activity {
        var activity = started
        while (true) {
            settle(4)
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
