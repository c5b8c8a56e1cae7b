/*
 * Looks up a message by id and, if it exists, reports its dialog through the two Ref holders. On a
 * miss neither holder is written, so the caller's initial values remain.
 */
package space.pelnerio.core

import io.realm.Realm
import kotlin.jvm.internal.Ref
import space.pelnerio.ghostly.model.Message

/**
 * Looking up the dialog of an existing message
 */
class MessageDialogLookupTransaction(private val database: Realm, private val messageId: String, private val found: Ref.BooleanRef, private val dialogRef: Ref.ObjectRef<Any?>
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val message = database.where(Message::class.java).equalTo("id", messageId).findFirst()
        if (message != null) {
            found.element = true
            dialogRef.element = message.dialog
        }
    }

}
