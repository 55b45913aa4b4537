/*
 * Called when a chapter row is tapped, with that row's adapter position.
 */
package com.sylanix.apps.tamil.vikram.delegates

interface AudioBookMediaPlayerChapterDelegate {
    fun onClickChapter(adapterPosition: Int)
}
