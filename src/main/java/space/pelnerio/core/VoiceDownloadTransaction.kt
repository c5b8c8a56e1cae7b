package space.pelnerio.core

import io.realm.Realm
import java.io.File
import space.pelnerio.ghostly.model.Message

private class VoiceDownloadTransaction(private val owner: VoiceMessageOwner, private val database: Realm, private val file: File) : Realm.Transaction {
    /**
     * Writes through database, not the realm argument. Each owner Ref is read when execute runs.
     */
    override fun execute(realm: Realm) {
        // The dialog here is owner.peerLogin rather than owner.login.
        Message.saveVoice(database, owner.idRef.element, owner.login, owner.peerLogin,
                file.path) { _, _, message, _ ->
            message.status = owner.statusRef.element
            message.verifyLevel = owner.verifyRef.element
            message.reply = owner.replyRef.element
            message.time = owner.messageDate
            message.edited = owner.editedRef.element
        }
    }
}
