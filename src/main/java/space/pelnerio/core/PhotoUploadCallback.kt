package space.pelnerio.core

import com.beust.klaxon.JsonObject

import javax.crypto.SecretKey

import org.jetbrains.anko.doAsync
import space.pelnerio.ghostly.model.Message

internal class PhotoUploadCallback(val sendCallback: SendMessageCallback, val json: JsonObject, val key: SecretKey, val uri: String): (String?, String?) -> Unit {

    override fun invoke(fileId: String?, url: String?) {
        // Both the file id and the url must be present; otherwise the message is marked with status
        // 0.
        if (fileId != null && url != null) {
            // Sizing and thumbnailing move to a background task.
            sendCallback.connection.doAsync(task = SendPhotoPayload(this, fileId))
        } else sendCallback.connection.markMessage(sendCallback.messageId, Message.error)
    }
}
