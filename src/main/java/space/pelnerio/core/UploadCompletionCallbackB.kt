package space.pelnerio.core

import com.beust.klaxon.JsonObject

/**
 * Same contract as UploadCompletionCallback: (src, key) on success, otherwise (null, null).
 */
internal class UploadCompletionCallbackB(val handler: (String?, String?) -> Unit, val file: Crypto.AES.EncryptedFile): (JsonObject?) -> Unit {

    override fun invoke(p1: JsonObject?) {
        if (p1 != null && p1.containsKey("success") && p1["success"].toString().toBoolean() && p1.containsKey("src")) {
            handler(p1["src"].toString(), file.key)
        } else handler(null, null)
    }
}
