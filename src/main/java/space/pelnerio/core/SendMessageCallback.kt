package space.pelnerio.core

import com.beust.klaxon.JsonObject

import io.realm.Realm

import java.io.File

import kotlin.jvm.internal.Ref
import kotlin.text.replace

import space.pelnerio.ghostly.model.Document
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.support.Auth

/**
 * messageKey (the recipient device's current RSA key) feeds both the "encrypted" fingerprint and the
 * RSA encryption of the message's AES key.
 */
internal class SendMessageCallback(val connection: Connection, val messageId: String, val recipient: Ref.ObjectRef<String>): (String, String, Boolean) -> Unit {

    override fun invoke(messageKey: String, deviceKey: String, sync: Boolean) {
        with(Realm.getDefaultInstance()) {
            // The message must already be stored under messageId; a missing row throws here.
            val message = where(Message::class.java).equalTo("id", messageId).findFirst()!!
            val isEdit = message.isEdited == true
            val json = JsonObject()
            json.put("to", recipient.element)
            json.put("id", message.id)
            json.put("timestamp", message.time)
            // Only the first 6 characters of the SHA-256 of the trimmed messageKey are sent.
            json.put("encrypted", Crypto.Hashing.sha256(messageKey.trim()).substring(0, 6))
            // Newlines are removed before hashing, so differently wrapped copies of deviceKey give the
            // same 32-character value.
            json.put("device", Crypto.Hashing.sha256(deviceKey.replace("\n", "").trim()).substring(0, 32))
            if (sync) json.put("sync", true)
            // Without a private key, the payload carries neither a signature nor an editedTime.
            Device.getPrivateKey()?.apply {
                val k = if (isEdit) "editedTime" else "signature"
                // editedTime is in whole seconds, so 1234567 ms becomes 1234.
                val v = if (isEdit) System.currentTimeMillis().div(1000).toInt() else Crypto.Signing.sign(messageId, this)
                // Edited messages are signed over the hash of their new content
                if (isEdit) {
                    val hash = connection.calcMessageHash(Auth.getLogin() ?: "", recipient.element, message.text, message.time)
                    json.put("signature", Crypto.Signing.sign(hash, this))
                    json.put("editedId", hash)
                }
                // For an edit, k is "editedTime", which keeps the hash signature. For a new
                // message, k is "signature", signed over messageId.
                json.put(k, v)
            }
            // The resulting key encrypts the text, is RSA-encrypted with messageKey, and is reused for
            // attachments.
            val encrypted = Crypto.AES.encrypt(message.text, message.encryptionKey)!!
            val key = Crypto.AES.convertToKey(encrypted.key)
            json.put("text", encrypted.text)
            json.put("key", Crypto.RSA.encryptMessage(encrypted.key, messageKey))
            if (message.reply != null) json.put("reply", message.reply)
            when (message.type) {
                Message.text -> {
                    json.put("type", "text")
                    connection.emitMessage(messageId, json)
                }
                Message.photo -> {
                    json.put("type", "photo")
                    val uri = message.uri
                    // The upload is asynchronous; the callback either emits the payload or marks
                    // status 0.
                    connection.uploadToStorage(File(uri), key, PhotoUploadCallback(this@SendMessageCallback, json, key, uri))
                }
                Message.voice -> {
                    json.put("type", "voice")
                    connection.uploadToStorage(File(message.uri), key, VoiceUploadCallback(this@SendMessageCallback, json, key))
                }
                Message.document -> {
                    json.put("type", "document")
                    val body = message.body
                    if (body != null) {
                        if (body is Document) {
                            if (body.originalUri.isNotEmpty() && body.key.isNotEmpty()) {
                                json.put("src", Crypto.AES.encrypt(body.originalUri, key)!!.text)
                                json.put("name", Crypto.AES.encrypt(body.name, key)!!.text)
                                connection.emitMessage(messageId, json)
                            } else connection.markMessage(messageId, Message.error)
                        }
                    }
                }
            }
            // Closed before upload callbacks run; they only use the json, key and uri captured
            // above.
            close()
        }
    }
}
