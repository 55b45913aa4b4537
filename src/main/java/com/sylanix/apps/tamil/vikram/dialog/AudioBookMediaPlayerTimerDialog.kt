package com.sylanix.apps.tamil.vikram.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.NumberPicker

import com.sylanix.apps.tamil.vikram.R

/**
 * Asks for the sleep timer's length as hours (0-12) and minutes (0-59). The picked values are in
 * [inputHrs] and [inputMins]; the caller turns them into a duration.
 */
class AudioBookMediaPlayerTimerDialog(activity: Activity) : Dialog(activity) {

    var inputHrs: Int = 0

    var inputMins: Int = 0

    /**
     * Run by the set button. Kept here so [setDialog] works whether it is called before or after
     * [show], which is what creates the views.
     */
    private var setAction: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_audio_book_media_player_timer)

        findViewById<NumberPicker>(R.id.dialog_timer_hours_picker).apply {

            minValue = 0
            maxValue = 12
            value = inputHrs

            setOnValueChangedListener { _, _, newVal -> inputHrs = newVal }

        }

        findViewById<NumberPicker>(R.id.dialog_timer_minutes_picker).apply {

            minValue = 0
            maxValue = 59
            value = inputMins

            setOnValueChangedListener { _, _, newVal -> inputMins = newVal }

        }

        findViewById<Button>(R.id.dialog_timer_set_button).setOnClickListener {

            setAction()

        }
    }

    /**
     * Make the set button run [action]. The dialog does not dismiss itself; the action decides.
     */
    fun setDialog(action: () -> Unit) {

        setAction = action

    }
}
