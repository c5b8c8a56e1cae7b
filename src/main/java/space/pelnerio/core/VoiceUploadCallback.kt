package space.pelnerio.core

import com.beust.klaxon.JsonObject

import javax.crypto.SecretKey

internal class VoiceUploadCallback(val outer: SendMessageCallback, val json: JsonObject, val key: SecretKey): (String?, String?) -> Unit {

    override fun invoke(p1: String?, p2: String?) {
        // A null source or key from the upload marks the message with status 0 instead of sending
        // it.
        if (p1 != null && p2 != null) {
            json.put("src", Crypto.AES.encrypt(p1, key)!!.text)
            outer.connection.emitMessage(outer.messageId, json)
        } else outer.connection.markMessage(outer.messageId, 0)
    }
}
