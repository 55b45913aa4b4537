/*
 * One section of an audio book, with its chapters in file order.
 */
package com.sylanix.apps.tamil.vikram.data

data class SectionMeta(
    val id: Int,
    val title: String,
    val audioChapters: MutableList<ChapterData> = mutableListOf(),
)
