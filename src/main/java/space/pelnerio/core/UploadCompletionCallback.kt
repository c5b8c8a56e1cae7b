package space.pelnerio.core

import com.beust.klaxon.JsonObject

internal class UploadCompletionCallback(val handler: (String?, String?) -> Unit, val file: Crypto.AES.EncryptedFile): (JsonObject?) -> Unit {
    override fun invoke(p1: JsonObject?) {
        // Counts as success only when "success" reads as true and "src" is present. Anything else
        // yields (null, null).
        if (p1 != null && p1.containsKey("success") && p1["success"].toString().toBoolean() && p1.containsKey("src")) {
            handler(p1["src"].toString(), file.key)
        } else handler(null, null)
    }
}
