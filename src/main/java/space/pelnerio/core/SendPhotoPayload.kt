/*
 * After a photo upload, encrypts the uploaded file id, the size and a thumbnail with the message's
 * AES key, adds them to the message JSON, then emits it.
 */
package space.pelnerio.core

import org.jetbrains.anko.AnkoAsyncContext

import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.support.Photos

internal class SendPhotoPayload(private val parent: PhotoUploadCallback, private val src: String): (AnkoAsyncContext<Connection>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<Connection>) {
        parent.json.put("src", Crypto.AES.encrypt(src, parent.key)!!.text)
        // Size is sent as width "x" height, such as 640x480; size or thumbnail is left out when it
        // can't be produced or encrypted.
        Photos.getSize(parent.uri)?.apply {
            Crypto.AES.encrypt("${this[0]}x${this[1]}", parent.key)?.text?.apply {
                parent.json["size"] = this
            }
        }
        Photos.generateThumbnail(App.context!!, parent.uri)?.apply {
            Crypto.AES.encrypt(this, parent.key)?.text?.apply {
                parent.json["thumbnail"] = this
            }
        }
        parent.sendCallback.connection.emitMessage(parent.sendCallback.messageId, parent.json)
    }
}
