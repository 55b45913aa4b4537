/*
 * Called when an article row is tapped, with the article's id, search text and type.
 */
package com.sylanix.apps.tamil.vikram.articles.delegates

import com.sylanix.apps.tamil.vikram.ArticleType

interface ArticleHomeDelegate {
    fun articleClicked(articleId: Int, searchString: String, type: ArticleType)
}
