/*
 * Reads the description aloud when the info layout is shown and playback was requested, and shows
 * a stop icon; otherwise it stops speech and shows a play icon.
 */
package com.ralrador.ralrador

import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.appcompat.widget.AppCompatImageButton
import java.util.UUID

class InfoLayoutSpeechListener(
    private val play: Boolean, private val activity : MainActivity,
    private val description: String, private val sound: AppCompatImageButton
) : MainActivity.InfoLayoutListener {

    override fun onInfoLayoutUpdated(isInfoLayoutShown: Boolean) {
        if (isInfoLayoutShown && play) {
            // QUEUE_FLUSH drops any speech still queued, and each call gets a fresh random
            // utterance id; if tts is null nothing is spoken, but the icon still switches.
            activity.tts?.speak(description, TextToSpeech.QUEUE_FLUSH, Bundle(), UUID.randomUUID().toString())
            sound.setImageResource(R.drawable.ic_stop_24)
        } else {
            activity.tts?.stop()
            sound.setImageResource(R.drawable.ic_play_24)
        }
    }

}
