package space.pelnerio.core

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import io.realm.Realm
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Processing encrypted document
 */
class ConnectionProcessMessage8(
    private val connection: Connection,
    private val file: File,
    private val key: String,
    private val jid: Ref.ObjectRef<Any?>,
    private val messageId: String,
    private val dialogId: String,
    private val status: Ref.IntRef,
    private val verifyLevel: Ref.IntRef,
    private val reply: Ref.ObjectRef<Any?>,
    private val time: Int,
    private val edited: Ref.BooleanRef,
    private val silent: Boolean
) : (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        // Decryption runs whatever the request result was; a null return counts as failure.
        val decrypted = Crypto.AES.decrypt(file, key, 3)
        if(decrypted != null) {
            val database = Realm.getDefaultInstance()
            database.executeTransaction(ConnectionProcessMessage8Transaction(this, database, decrypted))
            // The instance is opened here, so it is closed once the transaction has finished.
            database.close()
            if (!silent) {
                connection.updateStatus(jid.element as String, dialogId, status.element)
                // Only status 3 raises a notification, and only when not silent.
                if (status.element == 3) {
                    connection.sendNotification(jid.element as String)
                }
            }
        }
        else{
            if(!silent) {
                // Status 5 is reported when decryption fails.
                connection.updateStatus(jid.element as String, dialogId, 5)
            }
        }
        // The file is deleted on both paths, after decryption.
        file.delete()

        val (_, error) = result
        error?.let {
            Log.d("apiError", error.message?:error.exception.toString())
        }
    }
}
