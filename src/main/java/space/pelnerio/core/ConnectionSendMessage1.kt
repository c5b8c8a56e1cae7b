package space.pelnerio.core

import io.realm.Realm
import space.pelnerio.ghostly.model.Message

/**
 * Saving message to database
 */
class ConnectionSendMessage1(
    private val database: Realm, private val dialogId: String, private val myId: String,
    private val senderId: String,
    private val body: String,
    private val time: Int,
    private val reply: String?
) : Realm.Transaction {
    override fun execute(realm: Realm) {

        // Own messages get status 4 and verify level 3. Others get status 1 and level 0, matching
        // sent documents.
        Message.saveText(
            database,
            dialogId,
            myId,
            senderId,
            body
        ) { profile, dlog, message, text ->
            message.status = if (senderId == myId) 4 else 1

            message.verifyLevel = if (senderId == myId) 3 else 0

            //Message time
            message.time = time
            message.reply = reply
        }
    }

}
