package space.pelnerio.core

import io.realm.Realm

import space.pelnerio.ghostly.model.Message

internal class SaveVoiceTransaction(private val realm: Realm, private val chatId: String, private val myId: String, private val senderId: String, private val localUri: String, private val time: Int, private val reply: String?): Realm.Transaction {

    override fun execute(r: Realm) {
        Message.saveVoice(realm, chatId, myId, senderId, localUri) {_, _, message, _ ->
            if (senderId == myId) {
                message.verifyLevel = 3
                message.status = 4
            } else {
                message.verifyLevel = 0
                message.status = 1
            }
            // Time and reply are set last, from the caller's values.
            message.time = time
            message.reply = reply
        }
    }
}
