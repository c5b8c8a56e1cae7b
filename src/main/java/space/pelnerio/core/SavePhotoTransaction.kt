/*
 * Stores a photo message inside a Realm transaction, setting the photo's description, local file
 * and pixel size, and the message's verify level, status, time and reply.
 */
package space.pelnerio.core

import io.realm.Realm

import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.support.Photos

internal class SavePhotoTransaction(private val realm: Realm, private val id: String, private val dialog: String, private val author: String, private val description: String, private val localUri: String, private val time: Int, private val reply: String?): Realm.Transaction {

    override fun execute(r: Realm) {
        Message.savePhoto(realm, id, dialog, author) {_, _, message, photo ->
            photo.description = description
            photo.localUri = localUri
            // When Photos.getSize returns null, width and height stay unset.
            Photos.getSize(localUri)?.apply {
                photo.width = this[0]
                photo.height = this[1]
            }
            // A message whose author equals the dialog is fully verified and read; otherwise it is
            // sent with verification missing.
            if (author == dialog) {
                message.verifyLevel = Message.VERIFY_FULL
                message.status = Message.read
            } else {
                message.verifyLevel = Message.VERIFY_MISSING
                message.status = Message.sent
            }
            message.time = time
            message.reply = reply
        }
    }
}
