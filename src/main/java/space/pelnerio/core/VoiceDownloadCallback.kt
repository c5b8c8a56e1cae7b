/*
 * Handles the end of a voice message download. It decrypts the downloaded file with the message
 * key and saves the result through VoiceDownloadTransaction. Unless silent, it then reports the
 * outcome to the sender, and the temporary file is deleted whether or not decryption worked.
 */
package space.pelnerio.core

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import io.realm.Realm
import java.io.File
import kotlin.jvm.internal.Ref
import space.pelnerio.ghostly.model.Message

/**
 * Processing a downloaded encrypted voice message
 */
class VoiceDownloadCallback(
    private val connection: Connection,
    private val file: File,
    private val key: String,
    val idRef: Ref.ObjectRef<String>,
    val dialog: String,
    val author: String,
    val statusRef: Ref.IntRef,
    val verifyRef: Ref.IntRef,
    val replyRef: Ref.ObjectRef<String?>,
    val messageDate: Int,
    val editedRef: Ref.BooleanRef,
    private val silent: Boolean
) : (Request, Response, Result<String, FuelError>) -> Unit {
    // the names VoiceMessageSaveTransaction reads
    val id get() = idRef.element
    /**
     * Unlike id, these two getters return the Ref holders themselves rather than their current
     * values.
     */
    val verificationLevel get() = verifyRef
    val reply get() = replyRef

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        // The request result is checked only for logging at the end, so whether anything is saved
        // depends solely on decryption returning non-null.
        val decrypted = Crypto.AES.decrypt(file, key, Message.voice)
        if(decrypted != null) {
            // A fresh default instance is opened for this write and closed straight after, since
            // each getDefaultInstance call must be matched by a close.
            val database = Realm.getDefaultInstance()
            database.executeTransaction(VoiceDownloadTransaction(this, database, decrypted))
            database.close()
            if (!silent) {
                connection.updateStatus(idRef.element, author, statusRef.element)
                // A notification is sent only when the status being reported is delivered; a
                // broken outcome never triggers one.
                if (statusRef.element == Message.delivered) {
                    connection.sendNotification(idRef.element)
                }
            }
        }
        else{
            if(!silent) {
                connection.updateStatus(idRef.element, author, Message.broken)
            }
        }
        file.delete()

        val (_, error) = result
        error?.let {
            Log.d("apiError", error.message?:error.exception.toString())
        }
    }
}
