/*
 * Records a document the user sent through Message.saveDocument. The document is filled from the
 * local file and the message from the send parameters.
 */
package space.pelnerio.core

import io.realm.Realm
import java.io.File
import space.pelnerio.ghostly.model.Message

/**
 * Saving sent document
 */
class SaveDocumentTransaction(
    private val database: Realm, private val id: String, private val dialog: String,
    private val author: String,
    private val file: File,
    private val fileName: String,
    private val time: Int,
    private val reply: String?
) : Realm.Transaction {
    override fun execute(realm: Realm) {

        // The size comes from file.length(), which is 0 for a file that does not exist.
        Message.saveDocument(
            database,
            id,
            dialog,
            author
        ) { profile, dlog, message, document ->
            //Local URL of a file
            document.localUri = file.path

            //Name
            document.name = fileName

            //File size
            document.size = file.length()

            // When author equals dialog, the document gets expire -1 and the message gets full
            // verification and read status. Otherwise the document gets expire 0 and the message
            // gets missing verification and sent status.
            if (author == dialog) {
                document.expire = -1
                message.verifyLevel = Message.VERIFY_FULL
            }
            else {
                document.expire = 0
                message.verifyLevel = Message.VERIFY_MISSING
            }

            message.status = if (author == dialog) Message.read else Message.sent

            //Message time
            message.time = time
            message.reply = reply
        }
    }

}
