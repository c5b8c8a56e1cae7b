/*
 * Turns a storage upload response into the handler's "src" and the encrypted file's key, or two
 * nulls.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject

internal class UploadCompletionCallback(val handler: (String?, String?) -> Unit, val file: Crypto.AES.EncryptedFile): (JsonObject?) -> Unit {
    override fun invoke(response: JsonObject?) {
        // A null response, or one without a true "success" and a "src", fails.
        if (response != null && response.containsKey("success") && response["success"].toString().toBoolean() && response.containsKey("src")) {
            handler(response["src"].toString(), file.key)
        } else handler(null, null)
    }
}
