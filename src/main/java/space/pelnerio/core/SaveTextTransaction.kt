/*
 * Records an outgoing text message through Message.saveText, then sets its status, verification
 * level, time and reply inside the callback. Status and verification both depend on one test:
 * author equal to dialog gives read and VERIFY_FULL, and anything else gives sent and
 * VERIFY_MISSING.
 */
package space.pelnerio.core

import io.realm.Realm
import space.pelnerio.ghostly.model.Message

/**
 * Saving message to database
 */
class SaveTextTransaction(
    private val database: Realm, private val id: String, private val dialog: String,
    private val author: String,
    private val body: String,
    private val time: Int,
    private val reply: String?
) : Realm.Transaction {
    override fun execute(realm: Realm) {

        Message.saveText(
            database,
            id,
            dialog,
            author,
            body
        ) { profile, dlog, message, text ->
            message.status = if (author == dialog) Message.read else Message.sent

            message.verifyLevel = if (author == dialog) Message.VERIFY_FULL else Message.VERIFY_MISSING

            //Message time
            message.time = time
            message.reply = reply
        }
    }

}
