/*
 * Realm transaction that stores a photo message through Message.savePhoto, then fills the new
 * photo body and message from constructor values. Each Ref holder is read only when execute runs,
 * so values the caller writes into width, height, thumbnailUri, reply or verifyLevel before the
 * transaction executes are the ones saved.
 */
package space.pelnerio.core

import io.realm.Realm
import kotlin.jvm.internal.Ref
import space.pelnerio.ghostly.model.Message

private class PhotoMessageSaveTransaction(private val database: Realm, private val id: String,
                                          private val login: String, private val width: Ref.IntRef,
                                          private val height: Ref.IntRef, private val key: String,
                                          private val originalUri: String,
                                          private val thumbnailUri: Ref.ObjectRef<String>,
                                          private val description: String?,
                                          private val reply: Ref.ObjectRef<String?>, private val time: Int,
                                          private val verifyLevel: Ref.IntRef) :
        Realm.Transaction {
    override fun execute(realm: Realm) {
        // login fills both string arguments after id, so the same value serves for both roles.
        Message.savePhoto(database, id, login,
                login) { _, _, message, photoMessage ->
            photoMessage.width = width.element
            photoMessage.height = height.element
            photoMessage.key = key
            photoMessage.originalUri = originalUri
            photoMessage.thumbnailUri = thumbnailUri.element
            // A null description is stored as an empty string, and surrounding whitespace is
            // removed.
            photoMessage.description = description.orEmpty().trim()
            message.reply = reply.element
            message.time = time
            // Status is always set to delivered here rather than taken from the caller.
            message.status = Message.delivered
            message.verifyLevel = verifyLevel.element
        }
    }
}
