package com.sylanix.apps.tamil.vikram.articles

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.vikram.R
import com.sylanix.apps.tamil.vikram.httpPostJSON
import com.sylanix.apps.tamil.vikram.showImage
import com.sylanix.apps.tamil.vikram.showMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the article whose id comes in the "ARTICLE_ID" extra. Back finishes with the default
 * result; the list screen's result launcher handles the return.
 */
class ArticleViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_view)
        // A missing extra asks for id 0, which the server answers with 404.
        fetchArticle(intent.getIntExtra("ARTICLE_ID", 0))
    }

    private fun fetchArticle(articleId: Int) {
        val request = JSONObject()
        request.put("id", articleId)

        val url = "http://api.example/articles/view"
        httpPostJSON(url, request) { success: Boolean, code: Int, response: JSONObject?, _: JSONArray? ->
            // The reply can arrive after the user has left the screen.
            if (isFinishing || isDestroyed) {
                return@httpPostJSON
            }
            val article = response?.optJSONObject("article")
            if (success && code == 200 && article != null) {
                showArticle(article)
            } else if (code == 404) {
                showMessage("Sorry", "Article not found", okButtonCallback = {
                    finish()
                })
            } else {
                showMessage("Sorry", "Unable to load the article. Please try again", okButtonCallback = {
                    finish()
                })
            }
        }
    }

    private fun showArticle(article: JSONObject) {
        findViewById<TextView>(R.id.article_view_title).text = article.textOf("title")
        findViewById<TextView>(R.id.article_view_content).text = article.textOf("content")

        val imageUrl = article.textOf("thumbnail_url")
        findViewById<ImageView>(R.id.article_view_image).also {
            if (imageUrl.isNotEmpty()) {
                it.visibility = View.VISIBLE
                showImage(imageUrl, it)
            } else {
                it.visibility = View.GONE
            }
        }

        findViewById<ProgressBar>(R.id.article_view_progress).visibility = View.GONE
        findViewById<ScrollView>(R.id.article_view_scroll).visibility = View.VISIBLE
    }

    // optString gives "null" for a JSON null, so a missing or null value is read as empty.
    private fun JSONObject.textOf(key: String): String = if (isNull(key)) "" else optString(key)
}
