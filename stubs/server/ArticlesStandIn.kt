// Stand-in for the articles server, not the real one: made-up data and just enough logic for the tests.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Answers the articles server's list and view requests from a JSON file holding an array of
 * {"id", "title", "short_desc", "content", "tag_ids", "category_ids", "author_id"} objects.
 * Articles are listed in the file's order. A malformed request body throws JSONException.
 */
class ArticlesStandIn(dataFile: File) {

    private val articles: List<JSONObject>

    init {
        val array = JSONArray(dataFile.readText(Charsets.UTF_8))
        articles = (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * {"paging": {"offset", "limit"}, "filter": {...}} -> {"articles": [...], "total": n}.
     * The filter may hold "tag_id" and "category_id" (arrays of ids; an article matches if it has
     * any of them), "search" (case-insensitive, in title or short_desc) and "author_id". Every key
     * present must match; an absent or empty filter matches all articles. Paging defaults to
     * offset 0 and limit 10.
     */
    fun list(requestBody: String): String {
        val request = parse(requestBody)
        val filter = request.optJSONObject("filter") ?: JSONObject()
        val paging = request.optJSONObject("paging") ?: JSONObject()
        val offset = paging.optInt("offset", 0).coerceAtLeast(0)
        val limit = paging.optInt("limit", 10).coerceAtLeast(0)

        val matching = articles.filter { matches(it, filter) }

        val page = JSONArray()
        matching.drop(offset).take(limit).forEach { article ->
            page.put(JSONObject().also {
                it.put("id", article.getInt("id"))
                it.put("title", article.optString("title"))
                it.put("short_desc", article.optString("short_desc"))
                it.put("thumbnail_url", thumbnailUrl(article.getInt("id")))
            })
        }

        return JSONObject().also {
            it.put("articles", page)
            it.put("total", matching.size)
        }.toString()
    }

    /**
     * {"id": n} -> {"article": {"id", "title", "short_desc", "thumbnail_url", "content"}}, or null
     * when no article has that id (or the id is missing).
     */
    fun view(requestBody: String): String? {
        val request = parse(requestBody)
        if (!request.has("id")) {
            return null
        }
        val id = request.optInt("id", Int.MIN_VALUE)
        val article = articles.firstOrNull { it.getInt("id") == id } ?: return null

        return JSONObject().also {
            it.put("article", JSONObject().also { out ->
                out.put("id", id)
                out.put("title", article.optString("title"))
                out.put("short_desc", article.optString("short_desc"))
                out.put("thumbnail_url", thumbnailUrl(id))
                out.put("content", article.optString("content"))
            })
        }.toString()
    }

    private fun parse(requestBody: String): JSONObject =
        if (requestBody.isBlank()) JSONObject() else JSONObject(requestBody)

    private fun matches(article: JSONObject, filter: JSONObject): Boolean {
        if (filter.has("tag_id") && !hasAnyOf(article.optJSONArray("tag_ids"), idsOf(filter, "tag_id"))) {
            return false
        }
        if (filter.has("category_id") && !hasAnyOf(article.optJSONArray("category_ids"), idsOf(filter, "category_id"))) {
            return false
        }
        if (filter.has("search")) {
            val search = filter.optString("search")
            if (!article.optString("title").contains(search, ignoreCase = true) &&
                !article.optString("short_desc").contains(search, ignoreCase = true)
            ) {
                return false
            }
        }
        if (filter.has("author_id") && article.optInt("author_id") != filter.optInt("author_id")) {
            return false
        }
        return true
    }

    // Takes an array of ids, or a single id.
    private fun idsOf(filter: JSONObject, key: String): Set<Int> {
        val value = filter.opt(key)
        if (value is JSONArray) {
            return (0 until value.length()).map { value.optInt(it) }.toSet()
        }
        return setOf(filter.optInt(key))
    }

    private fun hasAnyOf(articleIds: JSONArray?, wanted: Set<Int>): Boolean {
        if (articleIds == null) {
            return false
        }
        return (0 until articleIds.length()).any { articleIds.optInt(it) in wanted }
    }

    private fun thumbnailUrl(id: Int) = "https://content.example/articles/images/$id.png"
}
