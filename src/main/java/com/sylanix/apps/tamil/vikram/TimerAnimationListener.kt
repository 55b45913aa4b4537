/*
 * Only the end of the animation is handled, and it works as a toggle for the service's timer. If
 * the timer is active, the flag is cleared, the progress and remaining-time views are hidden, the
 * timer icon is shown again and a short toast appears. If it is inactive, the activity's timer
 * input dialog opens instead. Nothing happens while the service is null.
 */
package com.sylanix.apps.tamil.vikram

import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

internal class TimerAnimationListener(private val activity: AudioBookMediaPlayerActivity) : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation?) {
        val service = activity.service
        if (service != null) {
            if (service.timerActive) {
                // The flag is cleared before the views change, so the next tap falls through to
                // the input dialog.
                service.timerActive = false
                activity.findViewById<ProgressBar>(R.id.view_timer_progress).visibility = View.GONE
                activity.findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility = View.GONE
                activity.findViewById<ImageView>(R.id.view_timer_image_view).visibility = View.VISIBLE
                Toast.makeText(activity.applicationContext, "Timer Offed", Toast.LENGTH_SHORT).show()
            } else {
                activity.showTimerInputDialog()
            }
        }
    }

    /**
     * Start and repeat need no handling; only the end event triggers the toggle.
     */
    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationStart(animation: Animation?) {}
}
