/*
 * Checks where LaunchActivity sends the user. launch builds the activity with an intent of the
 * given action and returns the first activity it started.
 */
package com.sylanix.apps.tamil.vikram

import android.content.Intent
import com.sylanix.apps.tamil.vikram.articles.ArticlesListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    private fun launch(action: String?): Intent {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, Intent(action)).setup().get()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun launcherResumesTheLastPlayedBookElseShowsTheArticles() {
        // With no last-played book saved, ACTION_MAIN leads to the articles list.
        assertEquals(ArticlesListActivity::class.java.name, launch(Intent.ACTION_MAIN).component!!.className)

        // Once book 1 is saved as last played, with a saved timing, the launcher opens the player
        // for that book instead, marked IntentFromLaunch.
        app.setLastPlayedAudioBookId(1)
        app.setAudioBookLastTiming(1, 2, 1, 5000)
        val player = launch(Intent.ACTION_MAIN)
        assertEquals(AudioBookMediaPlayerActivity::class.java.name, player.component!!.className)
        assertEquals(1, player.getIntExtra("BookId", 0))
        assertEquals("IntentFromLaunch", player.getStringExtra("MediaPlayerIntentFrom"))

        // As the notification's back-stack root it doesn't open the player again.
        assertEquals(ArticlesListActivity::class.java.name, launch(null).component!!.className)
    }
}
