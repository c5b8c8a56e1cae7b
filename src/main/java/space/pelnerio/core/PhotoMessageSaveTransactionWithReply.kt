/*
 * Realm transaction that stores a photo message through Message.savePhoto and fills the photo body
 * and message from constructor values. Status and the edited flag come from the caller instead of
 * being fixed. Every Ref, the id included, is read when execute runs, so the caller must set them
 * before the transaction executes.
 */
package space.pelnerio.core

import io.realm.Realm
import kotlin.jvm.internal.Ref
import space.pelnerio.ghostly.model.Message

internal class PhotoMessageSaveTransactionWithReply(private val database: Realm, private val id: Ref.ObjectRef<String>,
                                                   private val dialog: String, private val author: String,
                                                   private val width: Ref.IntRef,
                                                   private val height: Ref.IntRef, private val key: String,
                                                   private val originalUri: String,
                                                   private val thumbnailUri: Ref.ObjectRef<String>,
                                                   private val description: String?,
                                                   private val reply: Ref.ObjectRef<String?>, private val time: Int,
                                                   private val status: Ref.IntRef, private val verifyLevel: Ref.IntRef,
                                                   private val edited: Ref.BooleanRef) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Unlike PhotoMessageSaveTransaction, the author is passed separately from dialog.
        Message.savePhoto(database, id.element, dialog,
                author) { _, _, message, photoMessage ->
            photoMessage.width = width.element
            photoMessage.height = height.element
            photoMessage.key = key
            photoMessage.originalUri = originalUri
            photoMessage.thumbnailUri = thumbnailUri.element
            // A null description becomes empty, and padding is trimmed, e.g. " hi " is stored as
            // "hi".
            photoMessage.description = description.orEmpty().trim()
            message.reply = reply.element
            message.time = time
            // Whatever status the caller put in the Ref is copied as is, with no forward-only
            // check as in the status-marking transaction.
            message.status = status.element
            message.verifyLevel = verifyLevel.element
            message.isEdited = edited.element
        }
    }
}
