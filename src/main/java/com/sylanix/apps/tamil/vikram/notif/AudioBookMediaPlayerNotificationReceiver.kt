package com.sylanix.apps.tamil.vikram.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sylanix.apps.tamil.vikram.services.AudioBookMediaPlayerService

/**
 * Hands the notification button's action to the service, whose onStartCommand acts on it.
 */
class AudioBookMediaPlayerNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.startService(
            Intent(context, AudioBookMediaPlayerService::class.java)
                .putExtra("MediaPlayerActionKeyValue", intent.action)
        )
    }
}
