/*
 * Realm transaction that stores a text message through Message.saveText and then sets its time,
 * status, reply, verifyLevel and edited flag. The id and these values are read from their Refs
 * when execute runs.
 */
package space.pelnerio.core

import io.realm.Realm
import kotlin.jvm.internal.Ref
import space.pelnerio.ghostly.model.Message

internal class TextMessageSaveTransaction(private val database: Realm, private val idRef: Ref.ObjectRef<String>,
                                         private val dialog: String, private val author: String,
                                         private val text: String, private val time: Int,
                                         private val status: Ref.IntRef, private val reply: Ref.ObjectRef<String?>,
                                         private val verifyLevel: Ref.IntRef, private val edited: Ref.BooleanRef) :
        Realm.Transaction {
    override fun execute(realm: Realm) {
        // The text is trimmed before saving, e.g. "  ok\n" becomes "ok"; the callback's fourth
        // argument, the body, is left as saveText created it.
        Message.saveText(database, idRef.element, dialog, author, text.trim()) { _, _, message, _ ->
            message.time = time
            message.status = status.element
            message.reply = reply.element
            message.verifyLevel = verifyLevel.element
            message.isEdited = edited.element
        }
    }
}
