/*
 * Realm transaction that records a downloaded voice file as a voice message via Message.saveVoice
 * using file.path, taking id, dialog, author, status, verifyLevel, reply, time and edited flag
 * from the owning VoiceDownloadCallback.
 */
package space.pelnerio.core

import io.realm.Realm
import java.io.File
import space.pelnerio.ghostly.model.Message

internal class VoiceDownloadTransaction(private val owner: VoiceDownloadCallback, private val database: Realm, private val file: File) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // The owner's Ref fields are read when execute runs, so they reflect the callback's values
        // at that moment.
        Message.saveVoice(database, owner.idRef.element, owner.dialog, owner.author,
                file.path) { _, _, message, _ ->
            message.status = owner.statusRef.element
            message.verifyLevel = owner.verifyRef.element
            message.reply = owner.replyRef.element
            message.time = owner.messageDate
            message.isEdited = owner.editedRef.element
        }
    }
}
