package com.sylanix.apps.tamil.vikram

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.vikram.articles.ArticlesListActivity

/**
 * The launcher resumes the last played audio book; with none yet, and as the notification's
 * back-stack root, it shows the articles list.
 */
class LaunchActivity : AppCompatActivity() {

    private val app: ReaderApplication by lazy { application as ReaderApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bookId = app.lastPlayedAudioBookId

        if (intent.action == Intent.ACTION_MAIN && bookId != 0 && app.getAudioBookLastTiming(bookId) != null) {

            val intent = Intent(this, AudioBookMediaPlayerActivity::class.java)
            intent.putExtra("BookId", bookId)
            intent.putExtra("MediaPlayerIntentFrom", "IntentFromLaunch")

            startActivity(intent)

        } else {

            startActivity(Intent(this, ArticlesListActivity::class.java))

        }

        finish()
    }
}
