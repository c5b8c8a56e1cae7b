/*
 * Handles the send button in two modes: during a recording it finishes the voice note and sends
 * the audio file; otherwise it sends or edits a text message in the background, then clears the
 * input and the reply bar.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.text.Editable
import android.util.Log
import android.view.View
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.doAsync
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.support.Helpers
import space.pelnerio.ghostly.view.ReplyView

class SendMessageAction(
        private val fragment: DialogFragment
) {
    operator fun invoke(coroutineScope: CoroutineScope, view: View?) {
        val dialogId = fragment.dialogId
        if (fragment.recording) {
            fragment.hideRecordUi()
            fragment.recordAudio()
            fragment.audioFile?.let { f ->
                if (dialogId != null) {
                    Log.d("voice fileSize", Helpers.formatFileSize(f.length()))
                    Connection.getInstance().sendVoice(dialogId, f, fragment.reply)
                    ReplyView.cancelReply()
                }
            }

        } else {
            val message: Editable = fragment.messageText.text
            // Whitespace-only text is not sent, but non-empty text is sent untrimmed.
            if (message.trim().isNotEmpty() && dialogId != null) {
                val messageBody: String = fragment.messageText.text.toString()
                val replyId: String? = fragment.reply
                val isEdit = fragment.isEditMode()
                fragment.isUserAction = true
                // Body, reply id and edit mode are read first, so clearing the field and the bar
                // below cannot change what is sent.
                coroutineScope.doAsync {
                    // Edit mode needs a reply id, which then names the message to edit; without
                    // one a new message goes to the dialog, replying to replyId if set.
                    if (isEdit == true && replyId != null) {
                        Connection.getInstance().editMessage(replyId, messageBody)
                    } else {
                        Connection.getInstance().sendMessage(dialogId, messageBody, replyId)
                    }
                }
                fragment.messageText.setText("")
                ReplyView.cancelReply()
            }
        }

    }
}
