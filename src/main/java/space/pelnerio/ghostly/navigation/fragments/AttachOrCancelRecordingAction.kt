/*
 * Gives the attach button two roles: during a recording it hides the recording UI, stops recording
 * and deletes the audio file; otherwise it opens AttachDialog with the current dialog and reply
 * ids.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.CoroutineScope
import space.pelnerio.ghostly.view.AttachDialog

class AttachOrCancelRecordingAction(
        private val fragment: DialogFragment
) {
    operator fun invoke(coroutineScope: CoroutineScope, view: View?) {
        if (fragment.recording) {
            fragment.hideRecordUi()
            fragment.stopRecord()
            fragment.audioFile?.delete()
        } else {
            val dialog = AttachDialog()
            val b = Bundle()
            b.putString("dialogId", fragment.dialogId)
            b.putString("replyId", fragment.reply)
            dialog.arguments = b
            // Without an attached activity there is no fragment manager, so the dialog is silently
            // not shown.
            val fragmentManager: FragmentManager? = fragment.activity?.supportFragmentManager
            if (fragmentManager != null) {
                dialog.show(fragmentManager, dialog.tag)
            }
        }
    }
}
