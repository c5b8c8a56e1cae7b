package space.pelnerio.core

import com.beust.klaxon.JsonObject

import javax.crypto.SecretKey

import org.jetbrains.anko.doAsync

internal class PhotoUploadCallback(val outer: SendMessageCallback, val json: JsonObject, val key: SecretKey, val uri: String): (String?, String?) -> Unit {

    override fun invoke(p1: String?, p2: String?) {
        // Both the source and the key must be present; otherwise the message is marked with status
        // 0.
        if (p1 != null && p2 != null) {
            // Sizing and thumbnailing move to a background task.
            outer.connection.doAsync(task = SendPhotoPayload(this, p1))
        } else outer.connection.markMessage(outer.messageId, 0)
    }
}
