package com.sylanix.apps.tamil.vikram.articles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.vikram.R
import com.sylanix.apps.tamil.vikram.ReaderApplication
import com.sylanix.apps.tamil.vikram.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.vikram.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.vikram.articles.models.ArticlesData
import com.sylanix.apps.tamil.vikram.showImage
import org.json.JSONObject

/**
 * Shows one article row per item and a loading row for each null item. The list is the
 * caller's own, so the caller's notify calls must follow its changes.
 */
class ArticlesHomeAdapter(
    @Suppress("UNUSED_PARAMETER") app: ReaderApplication,
    private val list: MutableList<ArticlesData?>,
    private val context: Context,
    private val articleDelegate: ArticleHomeDelegate,
    @Suppress("UNUSED_PARAMETER") mediaDelegate: MediaPlayerDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val viewTypeArticle = 0
    private val viewTypeLoading = 1

    override fun getItemViewType(position: Int): Int {
        // The list activity appends a null while the next page is being fetched.
        return if (list[position] == null) viewTypeLoading else viewTypeArticle
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == viewTypeLoading) {
            LoadingViewHolder(inflater.inflate(R.layout.row_article_loading, parent, false))
        } else {
            ArticleViewHolder(inflater.inflate(R.layout.row_article_home, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        if (holder is ArticleViewHolder && item != null) {
            holder.bind(item)
        }
    }

    override fun getItemCount(): Int = list.size

    // optString gives "null" for a JSON null, so a missing or null value is read as empty.
    private fun JSONObject.textOf(key: String): String = if (isNull(key)) "" else optString(key)

    private inner class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView = itemView.findViewById<TextView>(R.id.article_row_title)
        private val shortDescTextView = itemView.findViewById<TextView>(R.id.article_row_short_desc)
        private val thumbnailImageView = itemView.findViewById<ImageView>(R.id.article_row_thumbnail)

        fun bind(item: ArticlesData) {
            val data = item.data
            titleTextView.text = data?.textOf("title") ?: ""
            shortDescTextView.text = data?.textOf("short_desc") ?: ""

            // A recycled row still holds the previous article's image until the new one arrives.
            thumbnailImageView.setImageDrawable(null)
            val thumbnailUrl = data?.textOf("thumbnail_url") ?: ""
            if (thumbnailUrl.isNotEmpty()) {
                thumbnailImageView.visibility = View.VISIBLE
                context.showImage(thumbnailUrl, thumbnailImageView)
            } else {
                thumbnailImageView.visibility = View.GONE
            }

            itemView.setOnClickListener {
                if (data != null && data.has("id")) {
                    articleDelegate.articleClicked(data.optInt("id"), "", item.type)
                }
            }
        }
    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
