package com.sylanix.apps.tamil.vikram.articles.models

import com.sylanix.apps.tamil.vikram.ArticleType
import org.json.JSONObject

/**
 * One article row. data holds the server's article object with the keys "id", "title",
 * "short_desc" and "thumbnail_url".
 */
class ArticlesData(val type: ArticleType) {
    var data: JSONObject? = null
}
