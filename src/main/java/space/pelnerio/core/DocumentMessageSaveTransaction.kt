/*
 * Writes a received document message in one Realm transaction by passing Message.saveDocument a
 * callback that copies the metadata onto the new message and document. Several values arrive as
 * Ref holders, so the code reads whatever they hold when the transaction runs, not what they held
 * at construction.
 */
package space.pelnerio.core

import io.realm.Realm
import kotlin.jvm.internal.Ref
import space.pelnerio.ghostly.model.Message

class DocumentMessageSaveTransaction(
        private val database: Realm,
        private val id: Ref.ObjectRef<Any?>,
        private val dialog: String,
        private val author: String,
        private val status: Ref.IntRef,
        private val verifyLevel: Ref.IntRef,
        private val reply: Ref.ObjectRef<Any?>,
        private val time: Int,
        private val edited: Ref.BooleanRef,
        private val name: String,
        private val originalUri: String,
        private val key: String,
        private val parts: List<String>
) : Realm.Transaction {
    override fun execute(realm: Realm) {

        Message.saveDocument(
            database,
            id.element as String,
            dialog,
            author
        ) { profile, dlog, message, document ->
            message.status = status.element
            message.verifyLevel = verifyLevel.element
            // id must hold a string (the cast above throws on null); reply may be null.
            message.reply = reply.element as String?
            message.time = time
            // The document fields below need parts to have at least three entries. For example,
            // ["x","y","60","2048"] gives expire 60 and size 2048, and with exactly three entries
            // both fields read the same element.
            message.isEdited = edited.element

            //Name
            document.name = name
            //Original URL
            document.originalUri = originalUri
            //Encryption key
            document.key = key
            //File size
            document.size = parts.last().toLong()
            //Message expiration
            document.expire = parts[2].toInt()
        }
    }
}
