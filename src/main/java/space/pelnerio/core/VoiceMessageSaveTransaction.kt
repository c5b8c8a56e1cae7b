/*
 * Realm transaction that saves a downloaded voice file as a voice message through
 * Message.saveVoice. It takes id, verification level, reply and time from the owning
 * VoiceDownloadCallback and always marks the message delivered.
 */
package space.pelnerio.core

import io.realm.Realm
import java.io.File
import space.pelnerio.ghostly.model.Message

private class VoiceMessageSaveTransaction(private val owner: VoiceDownloadCallback, private val realm:
Realm, private val downloadedFile: File) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // owner.dialog is passed both as the sender and as the dialog.
        Message.saveVoice(this.realm, owner.id, owner.dialog,
                owner.dialog, downloadedFile.path) { _, _, message, _ ->
            message.status = Message.delivered
            message.verifyLevel = owner.verificationLevel.element
            message.reply =  owner.reply.element
            message.time = owner.messageDate
        }
    }
}
