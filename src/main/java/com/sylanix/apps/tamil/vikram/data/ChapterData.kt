/*
 * One chapter's playback data; sectionId repeats the id of its section.
 */
package com.sylanix.apps.tamil.vikram.data

data class ChapterData(
    val sectionId: Int,
    val chapterId: Int,
    val chapterName: String,
    val chapterDuration: Int,
    val audioUrl: String = "",
)
