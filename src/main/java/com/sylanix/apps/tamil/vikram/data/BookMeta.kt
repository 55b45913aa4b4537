/*
 * Audio book metadata that loadAudioBookMeta builds from the book's JSON file.
 */
package com.sylanix.apps.tamil.vikram.data

data class BookMeta(
    val id: Int,
    val title: String,
    val audioTitleColor: String?,
    val sections: MutableList<SectionMeta>,
)
