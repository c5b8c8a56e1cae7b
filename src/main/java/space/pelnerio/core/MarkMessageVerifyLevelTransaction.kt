/*
 * Realm transaction that overwrites the verifyLevel of the message with the given id, with no
 * ordering check; if no message has that id, nothing changes.
 */
package space.pelnerio.core

import io.realm.Realm
import io.realm.kotlin.where
import space.pelnerio.ghostly.model.Message

private class MarkMessageVerifyLevelTransaction(val id: String, val verifyLevel: Int): Realm.Transaction {
    override fun execute(realm: Realm) {
        val message = realm.where<Message>().equalTo(Message::id.name, id).findFirst()

        if (message != null) {
            message.verifyLevel = verifyLevel
        }
    }
}
