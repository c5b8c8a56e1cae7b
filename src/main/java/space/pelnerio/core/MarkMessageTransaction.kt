/*
 * Realm transaction that updates the status of the message with the given id; if no message has
 * that id, nothing changes.
 */
package space.pelnerio.core

import io.realm.Realm
import io.realm.kotlin.where
import space.pelnerio.ghostly.model.Message

private class MarkMessageTransaction(val id: String, val status: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val message = realm.where<Message>().equalTo(Message::id.name, id).findFirst()
        if (message != null) {
            // The status only moves forward, except for 0 and 5, which are always applied
            when {
                // Statuses are compared as plain integers, so a stored 3 is kept when 2 arrives
                // unless the next branch applies.
                status > message.status -> message.status = status
                (status == Message.error || status == Message.broken) && status != Message.read && status != Message.delivered -> message.status = status
            }
        }
    }
}
