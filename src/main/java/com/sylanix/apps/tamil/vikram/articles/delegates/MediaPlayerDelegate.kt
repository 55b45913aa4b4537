/*
 * Callback for playing a list row, given its position and play/pause button.
 */
package com.sylanix.apps.tamil.vikram.articles.delegates

import android.widget.ImageView

interface MediaPlayerDelegate {
    fun onPlay(position: Int, playOrPauseButtonImageView: ImageView)
}
