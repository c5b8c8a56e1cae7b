/*
 * When no recording is running and requestAudioCapture returns true, starts a voice recording: it
 * swaps the buttons with circle animations, replaces the text field with the recording note,
 * vibrates, then calls recordAudio.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.view.View
import kotlinx.coroutines.CoroutineScope
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.navigation.fragments.DialogFragment.Companion.circleToggle

class StartVoiceRecordingAction(
        private val fragment: DialogFragment
) {
    operator fun invoke(coroutineScope: CoroutineScope, view: View?) {
        if (!fragment.recording) {
            if (fragment.requestAudioCapture()) {
                // The voice button stops taking taps, so a repeat tap cannot re-enter this action
                // during the animations.
                fragment.buttonVoice.isClickable = false

                fragment.buttonVoice.circleToggle(false)
                fragment.buttonSendWrapper.circleToggle(true, true)
                fragment.buttonAttach.circleToggle(true)
                // The attach button turns 45 degrees because, while recording,
                // AttachOrCancelRecordingAction treats its tap as cancel.
                fragment.buttonAttach
                        .animate()
                        .rotation(45f)
                        .setDuration(150L)
                        .start()
                fragment.accountPhoto.circleToggle(true)

                // The field is disabled as well as hidden, so no text can be typed while the
                // recording note stands in its place.
                fragment.messageText.isEnabled = false
                fragment.messageText.visibility = View.GONE
                fragment.recordingNote.visibility = View.VISIBLE
                Connection.getInstance().vibrate()

                fragment.recordAudio()


            }
        }

    }
}
