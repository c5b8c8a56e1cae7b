/*
 * Stores chat messages in Realm and reads them back. Each Message row keeps only metadata, and its
 * content sits in a separate body object (Text, Photo, Voice, Document or Technical) that shares
 * the message id. The `type` code decides which body class `body` queries. Every save function
 * builds the body and passes it to `internalSave`, which finds or creates the dialog and profile,
 * lets the caller adjust all four objects, writes them, and may advance the dialog's last message.
 * Deletion removes the local files of media bodies, then the message row and any body row with
 * that id.
 */
package space.pelnerio.ghostly.model

import android.util.Log

import io.realm.Realm
import io.realm.RealmObject
import io.realm.Sort
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

import java.io.File

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.managers.DialogManager
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Dates
import space.pelnerio.ghostly.support.Helpers

/**
 * `time` is compared against the dialog's current last message to decide ordering, and `type`,
 * `status` and `verifyLevel` hold the integer codes defined in the companion. A new message starts
 * as a text message with status `waiting`, `verifyLevel` VERIFY_MISSING and time 0 unless the
 * caller changes it.
 */
open class Message(
    @PrimaryKey
    open var id: String = "",
    @Index
    open var dialog: String = "",
    @Index
    open var author: String = "",
    open var type: Int = text,
    open var reply: String? = null,
    open var isEdited: Boolean? = false,
    @Index
    open var time: Int = 0,
    open var status: Int = waiting,
    open var verifyLevel: Int = VERIFY_MISSING

) : RealmObject() {
    /**
     * These codes are written into stored rows as plain integers, so renumbering one changes the
     * meaning of every message already saved.
     */
    companion object {
        // Types
        const val text = 0
        const val photo = 1
        const val technical = 2
        const val voice = 3
        const val document = 4

        // Statuses
        const val sent = 1
        const val error = 0
        const val waiting = 2
        const val delivered = 3
        const val read = 4
        const val broken = 5

        // Verify levels
        const val VERIFY_MISSING = 0 // Missing
        const val VERIFY_ERROR = 1
        const val VERIFY_COMMON = 2
        const val VERIFY_FULL = 3

        /**
         * Deletes every message in the dialog, together with its body and files, inside one
         * transaction opened on its own Realm instance. The Dialog row is removed only when
         * `deleteDialog` is true.
         */
        fun clearDialog(id: String, deleteDialog: Boolean = false) {
            val db = Realm.getDefaultInstance()
            db.executeTransaction {
                var messages = it.where(Message::class.java)
                    .equalTo("dialog", id).findAll()
                messages.forEach { message ->
                    deleteMessage(it, message.id)
                }
                if (deleteDialog) {
                    it.where(Dialog::class.java)
                        .equalTo("id", id)
                        .findAll()
                        .deleteAllFromRealm()
                }
            }
            db.close()
        }

        /**
         * Must run inside an open write transaction, because `deleteAllFromRealm` requires one.
         * Errors are logged and swallowed, so callers never see a failure.
         */
        private fun deleteMessage(db: Realm, id: String) {
            try {

                // The body is read while the message row still exists, because `body` needs the
                // message's type to choose the body class.
                val body = db.where(Message::class.java)
                    .equalTo("id", id).findFirst()?.body
                try {
                    when (body) {
                        is Photo -> {
                            val photo = File(body.localUri)
                            if (photo.exists() && photo.isFile) photo.delete()
                            val thumbnail = File(body.thumbnailUri)
                            if (thumbnail.exists() && thumbnail.isFile) thumbnail.delete()
                        }
                        is Voice -> {
                            val voice = File(body.uri)
                            if (voice.exists() && voice.isFile) voice.delete()
                        }
                        is Document -> {
                            val document = File(body.localUri)
                            if (document.exists() && document.isFile) document.delete()
                        }
                    }
                } catch (e: Exception) {
                    Log.d("deleteMessage, file", e.toString())
                }
                db.where(Message::class.java)
                    .equalTo("id", id).findAll()
                    .deleteAllFromRealm()
                // Every body table is cleared by this id whatever the message type, so a body row
                // left under a different type is removed as well.
                db.where(Photo::class.java)
                    .equalTo("id", id).findAll()
                    .deleteAllFromRealm()
                db.where(Voice::class.java)
                    .equalTo("id", id).findAll()
                    .deleteAllFromRealm()
                db.where(Technical::class.java)
                    .equalTo("id", id).findAll()
                    .deleteAllFromRealm()
                db.where(Text::class.java)
                    .equalTo("id", id).findAll()
                    .deleteAllFromRealm()
                db.where(Document::class.java)
                    .equalTo("id", id).findAll()
                    .deleteAllFromRealm()
            } catch (e: Exception) {
                Log.d("messageDelete", e.toString())
            }
        }

        /**
         * The caller must hold a write transaction on `db`, since `copyToRealmOrUpdate` requires
         * one. The returned value is the unmanaged `data` passed in, not its stored copy.
         */
        private fun <T : RealmObject> internalSave(
            db: Realm,
            id: String,
            dialogId: String,
            author: String,
            data: T,
            modificationFunc: ((profile: Profile, dialog: Dialog, message: Message, data: T) -> Unit)?
        ): T {
            val (dialog: Dialog, profile: Profile) = resolveDialog(db, dialogId)

            val type = when (data) {
                is Text -> text
                is Technical -> technical
                is Photo -> photo
                is Voice -> voice
                is Document -> document
                else -> -1
            }

            // Time stays 0 here, so `modificationFunc` is the place to set time, status and
            // similar fields before anything is written.
            val message = Message(id, dialogId, author, type)

            modificationFunc?.invoke(profile, dialog, message, data)

            // The caller's changes to the unmanaged message and body take effect because they are
            // made before these copies are stored.
            db.copyToRealmOrUpdate(data)
            val storedMessage = db.copyToRealmOrUpdate(message)
            db.copyToRealmOrUpdate(profile)
            // An edited message never replaces the dialog's last message. Example: last time 100,
            // new time 120 → replaced and marked. New time 100 → left as is, because the
            // comparison is strictly less-than.
            if (storedMessage.isEdited != true) {
                if (dialog.lastMessage != null) {
                    if ((dialog.lastMessage?.time ?: -1) < storedMessage.time) {
                        dialog.marked = true
                        dialog.lastMessage = storedMessage
                    }
                } else {
                    dialog.marked = true
                    dialog.lastMessage = storedMessage
                }
            }
            // The dialog is written last, so it refers to the message copy that is already stored.
            db.copyToRealmOrUpdate(dialog)
            return data
        }

        /**
         * The dialog id doubles as the peer's login. The profile is resolved first so that a newly
         * created Dialog can be built with it.
         */
        private fun resolveDialog(db: Realm, id: String): Pair<Dialog, Profile> {
            val profile = resolveProfile(db, id)
            val dialog = db.where(Dialog::class.java).equalTo("id", id).findFirst()
                ?: Dialog(id, profile)
            return Pair(dialog, profile)
        }

        private fun resolveProfile(db: Realm, login: String): Profile {
            return db.where(Profile::class.java)
                .equalTo("login", login).findFirst()
                ?: Profile(login).apply {
                    Connection.getInstance().requestUpdates(login)
                }
        }


        /**
         * Does nothing if no message has this id. Deletion and the last-message refresh run as two
         * separate transactions on the same instance.
         */
        fun deleteMessage(id: String, withUpdateLastMessage: Boolean = true) {
            try {
                val db = Realm.getDefaultInstance()
                val dialogId = db.where(Message::class.java)
                    .equalTo("id", id)
                    .findFirst()?.dialog
                if (dialogId != null) {
                    db.executeTransaction {
                        deleteMessage(it, id)
                    }
                    if (withUpdateLastMessage) {
                        db.executeTransaction {
                            val dialog = db
                                .where(Dialog::class.java)
                                .equalTo("id", dialogId)
                                .findFirst()
                            if (dialog != null) {
                                // Sorting by ascending time and taking the last element picks the
                                // latest remaining message. When none remain, `lastMessage`
                                // becomes null.
                                dialog.lastMessage = db.where(Message::class.java)
                                    .equalTo("dialog", dialogId)
                                    .sort("time", Sort.ASCENDING)
                                    .findAll()
                                    .lastOrNull()
                            }
                        }
                    }
                }
                db.close()
            } catch (e: java.lang.Exception) {
                Log.d("messageDelete", e.toString())
            }
        }


        /**
         * SAVE FUNCTIONS
         */

        fun saveDocument(
            db: Realm, id: String, dialog: String, author: String,
            modificationFunc: ((profile: Profile, dialog: Dialog, message: Message, data: Document) -> Unit)?
        ): Document? {
            try {
                // Unlike the other save functions, this one has no default for `modificationFunc`,
                // so callers must pass it, even as null.
                return internalSave(db, id, dialog, author, Document(id), modificationFunc)
            } catch (e: Exception) {
                Log.d("saveMessage, photo", e.toString())
                e.printStackTrace()
            }
            return null
        }

        fun savePhoto(
            db: Realm, id: String, dialog: String, author: String,
            modificationFunc: ((profile: Profile, dialog: Dialog, message: Message, data: Photo) -> Unit)? = null
        ): Photo? {
            try {
                return internalSave(db, id, dialog, author, Photo(id), modificationFunc)
            } catch (e: Exception) {
                Log.d("saveMessage, photo", e.toString())
                e.printStackTrace()
            }
            return null
        }

        fun saveText(
            db: Realm, id: String, dialog: String, author: String, text: String,
            modificationFunc: ((profile: Profile, dialog: Dialog, message: Message, data: Text) -> Unit)? = null
        ): Text? {
            try {
                return internalSave(db, id, dialog, author, Text(id, text), modificationFunc)
            } catch (e: Exception) {
                Log.d("saveMessage, text", e.toString())
                e.printStackTrace()
            }
            return null
        }

        fun saveVoice(
            db: Realm, id: String, dialog: String, author: String, path: String,
            modificationFunc: ((profile: Profile, dialog: Dialog, message: Message, data: Voice) -> Unit)? = null
        ): Voice? {
            try {
                // The audio duration is read from `path` before saving, and any exception it
                // throws is caught and turned into a null result.
                return internalSave(db, id, dialog, author, Voice(id, Helpers.getAudioDuration(path), path), modificationFunc)
            } catch (e: Exception) {
                Log.d("saveMessage, voice", e.toString())
                e.printStackTrace()
            }
            return null
        }

    }


    /**
     * A message counts as the user's own only when its author equals the current `Auth.login`.
     */
    val isMy: Boolean get() {
        return Auth.login == author
    }

    val isVoice: Boolean get() {
        return type == voice
    }

    fun isText(): Boolean {
        return type == Message.text
    }

    val isPhoto: Boolean get() {
        return type == photo
    }

    val isDocument: Boolean get() {
        return type == document
    }

    fun getDayTimestamp(): Int {
        return Dates.getDayTimestamp(time)
    }

    /**
     * A photo yields its description, while voice messages, documents and missing bodies yield an
     * empty string.
     */
    val text: String get() {
        return when (val body = this.body) {
            is Text -> body.text
            is Photo -> body.description
            is Technical -> body.text
            else -> ""
        }
    }

    val uri: String get() {
        return when (val body = this.body) {
            is Photo -> body.localUri
            is Voice -> body.uri
            is Document -> body.localUri
            else -> ""
        }
    }

    /**
     * Technical messages have no sender and return null. If no profile is stored and the author is
     * non-empty, the code triggers a profile resolution and an update request, then queries again.
     * It returns a profile only if that call has already stored one.
     */
    fun getFrom(): DialogCell? {
        if (type != technical) {
            return realm.where(Profile::class.java)
                .equalTo("login", author).findFirst()
                ?: if (author.isNotEmpty().also {
                        if (it) {
                            DialogManager.resolveProfile(author)
                            Connection.getInstance().requestUpdates(author)
                        }
                    }) {
                    realm.where(Profile::class.java)
                        .equalTo("login", author).findFirst()
                } else null
        }
        return null
    }

    /**
     * Only document messages with a non-empty key return it. Every other case returns null.
     */
    val encryptionKey: String? get() {
        if (type == document) {
            val document = body as? Document
            if (document != null) {
                if (document.key.isNotEmpty())
                    return document.key
            }
        }
        return null
    }

    /**
     * Looks up the body through the message's own Realm, using the class chosen by `type` and the
     * same id.
     */
    val body: Any? get() {
        val cls = when (type) {
            Message.text -> Text::class.java
            Message.photo -> Photo::class.java
            Message.technical -> Technical::class.java
            Message.voice -> Voice::class.java
            Message.document -> Document::class.java
            else -> null
        } ?: return null
        return realm.where(cls).equalTo("id", id).findFirst()
    }

}
