/*
 * Stores a voice message from its local file through Message.saveVoice, then sets verify level,
 * status, time and reply inside the Realm transaction.
 */
package space.pelnerio.core

import io.realm.Realm

import space.pelnerio.ghostly.model.Message

internal class SaveVoiceTransaction(private val realm: Realm, private val id: String, private val dialog: String, private val author: String, private val localUri: String, private val time: Int, private val reply: String?): Realm.Transaction {

    override fun execute(r: Realm) {
        Message.saveVoice(realm, id, dialog, author, localUri) {_, _, message, _ ->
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
