package space.pelnerio.core

import com.beust.klaxon.JsonObject

import javax.crypto.SecretKey

import space.pelnerio.ghostly.model.Message

internal class VoiceUploadCallback(val sendCallback: SendMessageCallback, val json: JsonObject, val key: SecretKey): (String?, String?) -> Unit {

    override fun invoke(fileId: String?, url: String?) {
        // A null file id or url from the upload marks the message with status 0 instead of sending
        // it.
        if (fileId != null && url != null) {
            json.put("src", Crypto.AES.encrypt(fileId, key)!!.text)
            sendCallback.connection.emitMessage(sendCallback.messageId, json)
        } else sendCallback.connection.markMessage(sendCallback.messageId, Message.error)
    }
}
