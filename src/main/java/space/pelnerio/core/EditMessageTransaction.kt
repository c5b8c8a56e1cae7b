/*
 * Realm transaction that changes the content of the message with the given id: newText goes into a
 * Text body's text or a Photo body's description, and the message is marked edited. A missing id
 * or any other message type leaves the database untouched.
 */
package space.pelnerio.core

import io.realm.Realm
import io.realm.kotlin.where
import kotlin.jvm.internal.Ref
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Photo
import space.pelnerio.ghostly.model.Text
import space.pelnerio.ghostly.support.Auth

internal class EditMessageTransaction(private val messageId: String, private val newText: String,
                                     private val changed: Ref.BooleanRef) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val message = realm.where<Message>().equalTo(Message::id.name, messageId).findFirst()

        if (message != null && (message.type == Message.photo || message.type == Message.text)) {
            // Inside this when, message names the body and hides the outer Message; after the
            // when, message is the Message again.
            when (val message = message.body) {
                is Text -> {
                    message.text = newText
                }
                is Photo -> {
                    message.description = newText
                }
            }

            message.isEdited = true
            // Only when the dialog differs from Auth.login is the status set back to sent and
            // changed.element set to true, so the caller can check the flag after the transaction
            // ends.
            if (message.dialog != Auth.login) {
                message.status = Message.sent
                changed.element = true
            }
        }
    }
}
