package com.sylanix.apps.tamil.vikram.data

/**
 * The audio book chosen for the player; [downloadSize] is in KB.
 */
data class AudioBookData(
    val id: Int,
    val title: String,
    val downloadSize: Int,
)
