/*
 * Shows a paged list of articles fetched from a server by tag, category, search keyword or author,
 * or instead the saved favourites rebuilt from stored strings, and opens an article on tap. Paging
 * runs from the scroll listener through fetchArticles to articlesLoaded. Those three share
 * articlesList, isLoading and totalArticles, and a trailing null entry marks a page in flight.
 * Returns from an article count toward showing the interstitial held in interstitialAdMob, whose
 * callbacks are set by setCallBack. When opened with IS_NOTIFICATION, hiding the loading view
 * finishes the screen with result 1002, so back presses and ad dismissals both end it there.
 */
package com.sylanix.apps.tamil.vikram.articles

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.vikram.ArticleType
import com.sylanix.apps.tamil.vikram.R
import com.sylanix.apps.tamil.vikram.ReaderApplication
import com.sylanix.apps.tamil.vikram.adIdInterstitial
import com.sylanix.apps.tamil.vikram.arguments
import com.sylanix.apps.tamil.vikram.defaultIfNotFound
import com.sylanix.apps.tamil.vikram.httpPostJSON
import com.sylanix.apps.tamil.vikram.showMessage
import com.sylanix.apps.tamil.vikram.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.vikram.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.vikram.articles.models.ArticlesData
import com.sylanix.apps.tamil.vikram.articles.views.ArticlesHomeAdapter
import org.json.JSONArray
import org.json.JSONObject

class ArticlesListActivity: AppCompatActivity(), ArticleHomeDelegate, MediaPlayerDelegate {
    private lateinit var articlesAdapter: ArticlesHomeAdapter
    /**
     * Set by the scroll listener and cleared in articlesLoaded, so a second page request cannot
     * start while one is pending.
     */
    private var isLoading = false
    private var isPaused = false
    /**
     * Null entries are placeholders added while a page loads; fetchArticles removes the trailing
     * one before appending the page.
     */
    private val articlesList: MutableList<ArticlesData?> = ArrayList()
    /**
     * The total reported by the server, 0 until the first page arrives; paging stops once
     * articlesList reaches it.
     */
    private var totalArticles = 0
    private val limitArticles = 10
    /**
     * Mirrors app.activityOpenCount, copied in onCreate and written back after each increment so
     * the count survives across instances of this screen.
     */
    private var activityOpenCount   = 0
    private var interstitialAdMob: InterstitialAd? = null
    private var isNotification = false
    private var launchDownloadResult = 1001
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val app by lazy {application as ReaderApplication}

    // an interstitial is shown on every fourth return from an article
    private val startActivityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // When an ad should show but none has loaded, the count is not incremented, so it stays a
        // multiple of 4 and the next return tries again. For example, a count of 3 takes the last
        // branch and becomes 4; at 4 a loaded ad is shown and the count becomes 5.
        val currentOpenCount = app.activityOpenCount
        // Coming back from an article keeps the list: the notification flow (back finishes with
        // result 1002) ends here, so that hiding the loading view does not finish this activity.
        isNotification = false
        showLoadingView(true)
        if (app.adsRemoved) {
            showLoadingView(false)
            return@registerForActivityResult
        } else if (currentOpenCount % 4 == 0) {
            interstitialAdMob?.let {
                // isNotification is cleared, so dismissing the ad does not finish the activity, and
                // onAdDismissedFullScreenContent loads the next interstitial.
                setCallBack()
                interstitialAdMob?.show(this)
                activityOpenCount++
                app.activityOpenCount = activityOpenCount
            }?: kotlin.run {
                // No ad loaded yet: the list is shown again without advancing the count.
                showLoadingView(false)
            }
        } else
        {
            showLoadingView(false)
            activityOpenCount ++
            app.activityOpenCount = activityOpenCount
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_articles_list)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this@ArticlesListActivity)
        activityOpenCount = app.activityOpenCount
        if (!app.adsRemoved) {
            prepareAdMobInterstitial()
        }

        // Read after the ad load starts; showLoadingView and onBackPressed depend on it.
        isNotification = intent.getBooleanExtra("IS_NOTIFICATION", false)

        // The favourites path builds its own adapter and never calls prepareRecyclerView or
        // fetchArticles, so there is no paging and articlesAdapter is touched only by the other
        // path.
        if (intent.getBooleanExtra("FAVOURITES", false)) {
            app.loadFavouriteArticles()
            findViewById<TextView>(R.id.articles_list_header_text).visibility = View.VISIBLE
            if (app.favoriteArticles.isNotEmpty()) {
                val articles = convertFavouritesToJSON()
                if (articles.isNotEmpty()) {
                    findViewById<RecyclerView>(R.id.articles_home_list).adapter = ArticlesHomeAdapter(
                        app,
                        articles,
                        this@ArticlesListActivity,
                        this@ArticlesListActivity,
                        this@ArticlesListActivity
                    )
                    findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.article_list_progress_text).visibility =
                        View.INVISIBLE
                    findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
                } else {
                    showMessage("Sorry!", "No Favourites added", okButtonCallback = {
                        finish()
                    })
                }
            } else {
                showMessage("Sorry!", "No Favourites added", okButtonCallback = {
                    finish()
                })
            }
        } else {
            if (articlesList.size == 0) {
                articlesAdapter = ArticlesHomeAdapter(
                    app,
                    articlesList,
                    this@ArticlesListActivity,
                    this@ArticlesListActivity,
                    this@ArticlesListActivity
                )
                prepareRecyclerView()
                fetchArticles()
            }
        }
        app.articleViewed = true
    }

    private fun convertFavouritesToJSON(): MutableList<ArticlesData?> {
        val articles = mutableListOf<ArticlesData?>()
        // elementAt(i) walks favoriteArticles by position; empty entries are skipped.
        for (i in 0 until app.favoriteArticles.size) {
            if (app.favoriteArticles.elementAt(i).isNotEmpty()) {
                // Each entry holds id, title, short_desc and thumbnail_url separated by "~~", e.g.
                // "12~~Title~~Desc~~url" gives id 12. An entry with fewer than four parts throws
                // IndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
                val splits = app.favoriteArticles.elementAt(i).split("~~")
                val jsonObject = JSONObject()
                jsonObject.put("id", splits[0].toInt())
                jsonObject.put("title", splits[1])
                jsonObject.put("short_desc", splits[2])
                jsonObject.put("thumbnail_url", splits[3])
                // If ArticleType.of returns null, the entry is dropped.
                ArticleType.of(ArticleType.Type11.value)?.let { type ->
                    articles.add(ArticlesData(type).also {
                        it.data = jsonObject
                    })
                }
            }
        }
        return articles
    }

    private fun prepareRecyclerView() {
        val linearManager = LinearLayoutManager(this@ArticlesListActivity)

        findViewById<RecyclerView>(R.id.articles_home_list).also {
            it.setHasFixedSize(true)
            it.visibility = View.INVISIBLE
            it.layoutManager = linearManager
            it.adapter = articlesAdapter
        }

        findViewById<RecyclerView>(R.id.articles_home_list).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Loads the next page when the last visible row is within 5 of the end. For
                // example, with 10 rows a last visible position of 5 gives 10 >= 10. Since
                // totalArticles is 0 until the first response, no paging starts before it.
                if (articlesList.size < totalArticles &&
                    linearManager.findLastVisibleItemPosition() + 5 >= linearManager.itemCount &&
                    !isLoading
                ) {
                    isLoading = true
                    // The null row is shown by the adapter while the request runs and stays at the
                    // end until the response removes it.
                    articlesList.add(null)
                    articlesAdapter.notifyItemInserted(articlesList.size - 1)
                    fetchArticles()
                }
            }
        })
    }

    private fun fetchArticles() {
        if (app.isDeviceOnline) {
            // The offset counts real articles only: 10 articles plus the null placeholder gives
            // size 11 and offset 10.
            var offset = articlesList.size

            if (articlesList.contains(null)) {
                offset = articlesList.size - 1
            }

            val request = JSONObject()
            request.put("paging", JSONObject().arguments(mapOf(
                "offset" to offset,
                "limit" to limitArticles
            )))

            val filter = JSONObject()
            val tagIds = JSONArray()
            val categoryIds = JSONArray()
            // TYPE defaults to 6 and decides which single filter, if any, goes into the request;
            // types not matched below send only paging.
            val intentType = intent.getIntExtra("TYPE", 6)
            if (intentType == ArticleType.Type6.value) {
                tagIds.put(intent.getIntExtra("CATEGORY_ID", 1))
                filter.put("tag_id", tagIds)
                request.put("filter", filter)
            } else if (intentType == ArticleType.Type7.value || intentType == ArticleType.Type13.value || intentType == ArticleType.Type14.value) {
                categoryIds.put(intent.getIntExtra("CATEGORY_ID", 1))
                filter.put("category_id", categoryIds)
                request.put("filter", filter)
            } else if (intentType == ArticleType.Type8.value) {
                filter.put("search", intent.getStringExtra("KEYWORD"))
                request.put("filter", filter)
            } else if (
                intentType == ArticleType.Type9.value
            )
            {
                // AUTHOR_ID defaults to 4 when the extra is missing.
                filter.put("author_id", intent.getIntExtra("AUTHOR_ID", 4))
                request.put("filter", filter)
            }

            val url = "http://api.example/articles/list"
            // The callback works on articlesList and the adapter directly, so it relies on
            // httpPostJSON delivering on the main thread.
            httpPostJSON(url, request) { success: Boolean, code: Int, response: JSONObject?, _: JSONArray? ->
                // A page that arrives while the screen is paused is still listed; a failure is told
                // only to a screen that is not paused.
                if (!isPaused || (success && code == 200 && response != null)) {
                    if (success && code == 200 && response != null) {
                        if (articlesList.size > 0 && articlesList[articlesList.size - 1] == null) {
                            articlesList.removeAt(articlesList.size - 1)
                            // After removal, articlesList.size equals the removed placeholder's
                            // old index.
                            articlesAdapter.notifyItemRemoved(articlesList.size)
                        }
                        // Every article is wrapped as Type11, the same type the favourites path
                        // uses.
                        val articleListArray = response.getJSONArray("articles")
                        for (i in 0 until articleListArray.length()) {
                            val article = articleListArray.getJSONObject(i)
                            ArticleType.of(ArticleType.Type11.value)?.let { type ->
                                articlesList.add(ArticlesData(type).also { data ->
                                    data.data = article
                                })
                            }
                        }

                        // A missing "total" becomes 0, which keeps articlesLoaded on its
                        // first-page branch and stops the scroll listener from paging.
                        articlesLoaded(
                            response.defaultIfNotFound(
                                "total",
                                0
                            ) as Int,
                            articleListArray.length()
                        )
                        // Any empty page, first or later, offers a dialog whose OK finishes the
                        // activity, but only while the screen is not paused.
                        if (articleListArray.length() == 0 && !isPaused) {
                            showMessage("Sorry", "No Articles Found", okButtonCallback = {
                                finish()
                            })
                        }
                    } else {
                        // On any failed or non-200 response this dialog's OK closes the screen.
                        showMessage("Sorry", "Please Check your internet connection and try again", okButtonCallback = {
                            finish()
                        })
                    }
                }
            }
        } else {
            // While paused and offline nothing is reported, and the request is not retried.
            if (!isPaused) {
                showMessage("Sorry", "Please Check your internet connection and try again", okButtonCallback = {
                    finish()
                })
            }
        }
    }

    private fun articlesLoaded(total: Int, added: Int) {

        isLoading = false
        // The test uses the previous total, so only the first response reveals the list and
        // redraws everything. Later pages insert just their range, e.g. 10 added to a list now 20
        // long gives notifyItemRangeInserted(10, 10).
        if (totalArticles == 0) {
            findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
            articlesAdapter.notifyDataSetChanged()
        } else {
            articlesAdapter.notifyItemRangeInserted(articlesList.size - added, added)
        }
        // Updated last so the branch above sees the value from before this page.
        this.totalArticles = total
    }

    override fun articleClicked(articleId: Int, searchString: String, type: ArticleType) {
        val intent = Intent(this, ArticleViewActivity::class.java).also {
            it.putExtra("ARTICLE_ID", articleId)
        }

        // Launching through the registered launcher makes the return run the ad-counting callback
        // above.
        startActivityForResult.launch(intent)
    }

    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {

    }

    override fun onPause() {
        super.onPause()
        // isPaused keeps fetchArticles from opening dialogs while the screen is not in front.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onBackPressed() {
        if (isNotification) {
            // Hiding the loading view finishes the activity while isNotification is set, so this
            // path always ends the screen with result 1002, after the ad when one is shown.
            showNotificationAd()
        } else {
            super.onBackPressed()
        }
    }

    private fun showNotificationAd() {
        // Every branch ends in showLoadingView(false), either now or from the ad callback, which
        // in the notification flow finishes the activity.
        showLoadingView(true)
        if (app.adsRemoved) {
            showLoadingView(false)
        } else if (interstitialAdMob != null) {
            setCallBack()
            interstitialAdMob?.show(this)
        } else {
            showLoadingView(false)
        }
    }

    private fun showLoadingView(show: Boolean) {
        // The visibility changes below still run after finish(); they only affect a screen that is
        // closing.
        if (isNotification && !show) {
            launchDownloadResult = 1002
            Intent().also { i ->
                setResult(launchDownloadResult, i)
                finish()
            }
        }
        // The loading layout and the list are toggled together, so only one is visible at a time.
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun prepareAdMobInterstitial() {
        // Loads asynchronously; until onAdLoaded runs, interstitialAdMob stays null and both show
        // paths skip the ad.
        InterstitialAd.load(this, adIdInterstitial, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAdMob = ad
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // A failed load leaves no ad; another load is tried only after a shown ad is
                // dismissed.
                interstitialAdMob = null
            }
        })
    }

    private fun setCallBack() {
        interstitialAdMob?.apply {
            // Must be set before show() so that dismissal or a failed show restores the list or
            // finishes the notification flow.
            fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    showLoadingView(false)
                    // The next ad is loaded only when the screen stays open; in the notification
                    // flow it has just finished.
                    if (!isNotification) {
                        prepareAdMobInterstitial()
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    showLoadingView(false)
                }

                override fun onAdShowedFullScreenContent() {
                    // An InterstitialAd object can be shown only once, so the reference is dropped
                    // as soon as it appears.
                    interstitialAdMob = null
                }
            }
        }
    }
}
