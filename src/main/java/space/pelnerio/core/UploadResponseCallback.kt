/*
 * Gives handler the server's src and the encrypted file's key when the upload succeeded, otherwise
 * null twice.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject

internal class UploadResponseCallback(val handler: (String?, String?) -> Unit, val file: Crypto.AES.EncryptedFile): (JsonObject?) -> Unit {

    override fun invoke(response: JsonObject?) {
        // Success needs the text of "success" to read "true", in any case.
        if (response != null && response.containsKey("success") && response["success"].toString().toBoolean() && response.containsKey("src")) {
            handler(response["src"].toString(), file.key)
        } else handler(null, null)
    }
}
