/*
 * Robolectric tests of ArticlesListActivity, where the intent's extras choose what the list shows:
 * TYPE with a CATEGORY_ID, a KEYWORD search, FAVOURITES, or IS_NOTIFICATION. Each test opens the
 * screen with open and lets its background work settle. It then reads the list through its
 * adapter, so rows off screen count as well. articleId turns a bound title back into its 1-based
 * place in articles.json, because the titles carry no ids. Messages are read from the latest
 * AlertDialog that is still showing. Interstitials are counted as log lines under the "Ads" tag.
 */
package com.sylanix.apps.tamil.vikram

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.vikram.articles.ArticleViewActivity
import com.sylanix.apps.tamil.vikram.articles.ArticlesListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ArticlesListTest {

    /**
     * JUnit runs this after every test, whether or not the test passed.
     */
    @After
    fun finishBackgroundWork() = awaitBackgroundWork()

    /**
     * Each extra goes in through the putExtra overload for its runtime type. Anything that is
     * neither Int nor Boolean is cast to String, so passing any other type throws
     * ClassCastException.
     */
    private fun open(vararg extras: Pair<String, Any>): ActivityController<ArticlesListActivity> {
        val intent = Intent(app, ArticlesListActivity::class.java)
        extras.forEach { (key, value) ->
            when (value) {
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value as String)
            }
        }
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned controller's activity is already on screen.
        return Robolectric.buildActivity(ArticlesListActivity::class.java, intent).setup()
    }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.articles_home_list)

    /** The titles of the list's rows, as its adapter binds them (null for the loading row). */
    private fun Activity.titles(): List<String?> {
        // Each position is bound to a fresh holder, so rows the RecyclerView hasn't laid out are
        // read too; for example, position 13 of 14 when only the first few fit.
        val adapter = list().adapter!!
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list(), adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            // A row without article_row_title, such as the loading row, gives null, which lets the
            // paging test tell whether the loader is still present.
            holder.itemView.findViewById<TextView>(R.id.article_row_title)?.text?.toString()
        }
    }

    /**
     * Only a dialog that is still showing counts. A dismissed earlier dialog gives null, so an old
     * message can't satisfy a later check.
     */
    private fun shownMessage() = (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }
        ?.let { shadowOf(it).message.toString() }

    @Test
    fun tagListShowsTenArticlesAndPagesInTheNextWhenScrolledToItsEnd() {
        // The tag list for category 6 first shows ten rows, the articles at places 1 to 10 in
        // articles.json, in that order.
        val activity = open("TYPE" to 6, "CATEGORY_ID" to 6).get()
        settle { activity.list().adapter!!.itemCount == 10 }
        assertEquals((1..10).map { "$it" }, activity.titles().map { title -> articleId(title) })

        // Records each insertion as (start, count), so the test can check how the next page
        // arrived.
        val inserted = mutableListOf<Pair<Int, Int>>()
        activity.list().adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart to itemCount }
        })
        // Scrolling to position 9, the last row of the first page, is what brings in the next
        // page.
        activity.list().scrollToPosition(9)
        // Both parts are needed. The count of 14 alone could be reached while the loader still
        // shows, so the condition also requires that no title is null, which means the loader is
        // gone.
        settle { activity.list().adapter!!.itemCount == 14 && !activity.titles().contains(null) }
        assertEquals(14, activity.list().adapter!!.itemCount)
        assertTrue(activity.titles().any { articleId(it) == "14" })
        // the loading row at 10, then the page's four rows in its place
        assertEquals(listOf(10 to 1, 10 to 4), inserted)
    }

    @Test
    fun aPageThatArrivesWhileTheScreenIsPausedIsListedWhenItResumes() {
        // The controller is paused before the first page has been listed, so the page arrives
        // while the screen is not resumed.
        val intent = Intent(app, ArticlesListActivity::class.java).putExtra("TYPE", 6).putExtra("CATEGORY_ID", 6)
        val controller = Robolectric.buildActivity(ArticlesListActivity::class.java, intent).create().start().resume().pause()
        settle { controller.get().list().adapter!!.itemCount == 10 }
        controller.resume()
        // Right after resume the ten rows are already there and the list is visible, with no
        // further settling.
        assertEquals(10, controller.get().list().adapter!!.itemCount)
        assertEquals(android.view.View.VISIBLE, controller.get().list().visibility)
    }

    @Test
    fun searchListsOnlyMatchesAndAnEmptyResultEndsTheScreen() {
        // TYPE 8 is a keyword search. Only the articles at places 3, 11 and 19 are expected to
        // match.
        val activity = open("TYPE" to 8, "KEYWORD" to "thanjavur").get()
        settle { activity.list().adapter!!.itemCount > 0 }
        assertEquals(listOf("3", "11", "19"), activity.titles().map { articleId(it) })

        // A keyword with no matches gives a dialog instead of rows, and that dialog's positive
        // button finishes the activity.
        val empty = open("TYPE" to 8, "KEYWORD" to "xylophone").get()
        settle { shownMessage() != null }
        assertEquals("No Articles Found", shownMessage())
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(1) { empty.isFinishing }
        assertTrue(empty.isFinishing)
    }

    @Test
    fun offlineShowsTheConnectionMessage() {
        // Setting the active network to null makes the screen see no connection. The message is
        // checked straight after open, without settling.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager).setActiveNetworkInfo(null)
        open("TYPE" to 7)
        assertEquals("Please Check your internet connection and try again", shownMessage())
    }

    @Test
    fun favouritesListTheSavedArticlesOrSayThereAreNone() {
        // With nothing saved yet, the favourites screen only shows this message.
        open("FAVOURITES" to true)
        assertEquals("No Favourites added", shownMessage())

        // Favourites are stored as one string: one article per line, fields split by ~~, and the
        // title in the second field. The rows follow the stored order.
        app.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE).edit()
            .putString("PrefFavouriteArticles", "7~~Saved one~~d~~u\n12~~Saved two~~d~~u").commit()
        val activity = open("FAVOURITES" to true).get()
        assertEquals(listOf("Saved one", "Saved two"), activity.titles())
    }

    @Test
    fun tappingAnArticleOpensItAndEveryFourthReturnShowsAnInterstitial() {
        // The first row of category 3 is article 6, so tapping child 0 opens ArticleViewActivity
        // with ARTICLE_ID 6.
        val controller = open("TYPE" to 6, "CATEGORY_ID" to 3)
        val activity = controller.get()
        settle { activity.list().adapter!!.itemCount > 0 }
        // Each log line under the Ads tag is taken as one interstitial shown.
        val ads = { ShadowLog.getLogsForTag("Ads").size }
        // There are four rounds of tap, open and return. The count stays 0 after turns 0 to 2 and
        // becomes 1 after turn 3, which is the fourth return.
        repeat(4) { turn ->
            activity.list().getChildAt(0).performClick()
            val opened = shadowOf(activity).nextStartedActivityForResult
            assertEquals(ArticleViewActivity::class.java.name, opened.intent.component!!.className)
            assertEquals(6, opened.intent.getIntExtra("ARTICLE_ID", 0))
            if (turn == 0) {
                // Only on the first turn is the article screen actually built, to check that it
                // loads both a title and content.
                val article = Robolectric.buildActivity(ArticleViewActivity::class.java, opened.intent).setup().get()
                settle { article.findViewById<TextView>(R.id.article_view_title).text.isNotEmpty() }
                assertTrue(article.findViewById<TextView>(R.id.article_view_content).text.isNotEmpty())
            }
            // Delivers RESULT_OK for the request the list started, as closing the article screen
            // would.
            shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null)
            settle(1)
            assertEquals(if (turn == 3) 1 else 0, ads())
        }
    }

    @Test
    fun openedFromANotificationTheListStaysAfterAnArticleAndBackEndsAfterTheAdWithResult1002() {
        // When opened as if from a notification, reading one article must leave the list open and
        // visible.
        val reading = open("IS_NOTIFICATION" to true, "TYPE" to 6).get()
        settle { reading.list().adapter!!.itemCount > 0 }
        reading.list().getChildAt(0).performClick()
        shadowOf(reading).receiveResult(shadowOf(reading).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        settle(1)
        assertFalse(reading.isFinishing)
        assertEquals(android.view.View.VISIBLE, reading.list().visibility)

        // This is a second notification-opened list, used to test the back button.
        val activity = open("IS_NOTIFICATION" to true, "TYPE" to 6).get()
        settle(1)
        activity.onBackPressed()
        // Back does not finish the screen at once. Finishing follows one Ads log line, and the
        // screen then sets result code 1002.
        assertFalse(activity.isFinishing)
        settle(1) { activity.isFinishing }
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size)
        assertTrue(activity.isFinishing)
        assertEquals(1002, shadowOf(activity).resultCode)
    }

    /** The stand-in's article titles don't carry ids: the data file's order does. */
    private fun articleId(title: String?): String? = standInTitles.indexOf(title).takeIf { it >= 0 }?.let { "${it + 1}" }

    /**
     * Built lazily on first use, once per test instance, from articles.json in the directory named
     * by the standin.data system property.
     */
    private val standInTitles by lazy {
        val array = org.json.JSONArray(java.io.File(System.getProperty("standin.data"), "articles.json").readText())
        (0 until array.length()).map { array.getJSONObject(it).getString("title") }
    }
}
