/*
 * Builds, uploads and restores an encrypted backup of the user's text messages. Export reads text
 * messages from Realm into a JSON array and wraps it with the login, version fields and date. It
 * encrypts that JSON with a key derived from the login and recovery password, writes it to a
 * per-login file and uploads it. The shared syncInProcess flag blocks another export until the
 * upload callback or an error clears it. Import decrypts supplied data with the same derived key,
 * checks login and version, saves each message in one Realm transaction, then rewrites the local
 * file; checkImport and load only pass server replies back.
 */
package space.pelnerio.ghostly.managers

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser

import io.realm.Realm

import java.io.File
import java.io.FileOutputStream
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

import javax.crypto.spec.SecretKeySpec

import org.jetbrains.anko.doAsync

import space.pelnerio.core.Connection
import space.pelnerio.core.Crypto
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.SerializationUtils

class RecoveryManager(context: Context) {

    companion object {
        const val filesDir = "backup"
        const val fileName = ".local.data"
        /**
         * Written into every backup and compared exactly on import, so a backup carrying any other
         * value is rejected with incorrectVersion.
         */
        private const val recoveryVersion = 1

        /**
         * Error codes handed to import's callback; a successful import reports -1 instead.
         */
        const val badBackup = 0
        const val commonError = 1
        const val securityError = 2
        const val incorrectVersion = 3
        const val notNeedUpdate = 4

        /**
         * Device label: manufacturer and model, then, for each interface named wlan0, "; " and its
         * MAC as lowercase colon-separated hex, e.g. "Maker Model; 02:00:00:aa:bb:cc". It is empty
         * when App.context is null, and a wlan0 without a hardware address still adds "; " with
         * nothing after it.
         */
        val deviceID: String
            @Throws(SocketException::class)
            get() {
                if (App.context != null) {
                    val result = StringBuilder()
                    result.append(Build.MANUFACTURER + " " + Build.MODEL)

                    val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                    for (intf in interfaces) {
                        if (intf.name != "wlan0") continue

                        // Six bytes give two hex digits each plus five colons, which is 17
                        // characters, so 18 is enough.
                        val builder = StringBuilder(18)
                        val macAddr = intf.hardwareAddress

                        if (macAddr != null) {
                            for (b in macAddr) {
                                // The colon goes only between bytes, so the string never starts
                                // with one.
                                if (builder.isNotEmpty()) {
                                    builder.append(":")
                                }
                                builder.append("%02x".format(b))
                            }
                        }

                        result.append("; ")
                        result.append(builder.toString())
                    }
                    return result.toString()
                }
                return ""
            }
    }

    private val dir: File = File(context.filesDir, filesDir)
    /**
     * The name is the login followed by fileName, or "0" followed by it when no login is set. It
     * is fixed when the manager is built, so a later login change does not move it.
     */
    val file = File(dir, "${Auth.login ?: "0"}$fileName")

    /**
     * Only text messages are exported, and reply only when non-null. If the query or a read
     * throws, the messages gathered so far are returned and the Realm instance is still closed.
     */
    private fun exportMessages(): JsonArray<Any?> {
        val messages = JsonArray<Any?>()

        val connect = Realm.getDefaultInstance()
        try {
            val messagesList = connect.where(Message::class.java).findAll()
            for (message in messagesList) {
                if (message.type != Message.text) continue

                val map = JsonObject()

                map["id"] = message.id
                map["dialog"] = message.dialog
                map["from"] = message.author
                map["text"] = message.text
                map["status"] = message.status
                map["date"] = message.time

                if (message.reply != null) {
                    map["reply"] = message.reply
                }

                messages.add(map)
            }
        } catch (e: Exception) {
            Log.d("backup messages", e.toString())
        }
        connect.close()

        return messages
    }

    private fun generate(password: String) {
        initFile()

        // Key: sha256 of (sha256(login) + password) as hex, decoded to bytes for AES; import
        // derives the same bytes. If encrypt yields null, an empty file is written.
        val key = Crypto.Hashing.sha256(Crypto.Hashing.sha256(Auth.login!!) + password)
        val map = JsonObject()
        map["login"] = Auth.login
        map["appVersion"] = 92
        map["recoveryVersion"] = recoveryVersion
        map["recoveryDate"] = Connection.date()

        map["messages"] = exportMessages()

        val rawText = Crypto.AES.encrypt(
            map.toJsonString(),
            SecretKeySpec(Crypto.Hashing.hexStringToByteArray(key), "AES")
        )?.text ?: ""
        FileOutputStream(file).apply {
            write(rawText.toByteArray(charset("UTF-8")))
            flush()
            close()
        }
    }

    /**
     * Creates only the last directory level under context.filesDir, then leaves an empty new file
     * in place of any old one.
     */
    private fun initFile() {
        if (!dir.exists() || !dir.isDirectory) {
            dir.mkdir()
        }
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
    }

    /**
     * Any non-null server reply counts as success. The sync flag is cleared after the listener is
     * told, whichever way it went.
     */
    private fun upload(listener: RecoveryExportListener?) {
        Connection.upload("cloud", file) { result: JsonObject? ->
            val jsonString = result?.toJsonString() ?: "err"
            Log.d("send", jsonString)
            if (result != null) listener?.onEnd() else listener?.onError()
            Connection.instance.syncInProcess.value = false
        }
    }

    /**
     * Gives true only when the reply has a success field whose text is "true", false when the
     * reply lacks it or holds anything else, and null when no reply arrives.
     */
    fun checkImport(callback: (Boolean?) -> Unit) {
        Connection.request("cloud/information", emptyList(), Connection.post) { result: JsonObject? ->
            val success = if (result != null) {
                result.containsKey("success") && result["success"].toString().toBoolean()
            } else {
                null
            }
            callback(success)
        }
    }

    /**
     * Does nothing, not even listener calls, when no recovery password is stored, when it is under
     * 8 characters, or while a sync is running. The flag is raised before any work so overlapping
     * calls drop out, and the catch lowers it again.
     */
    fun generate(listener: RecoveryExportListener? = null) {
        try {
            val password = Auth.recoveryPassword ?: return
            if (password.length >= 8 && !Connection.instance.syncInProcess.value) {
                Connection.instance.syncInProcess.value = true

                listener?.onStart()
                generate(password)
                listener?.onGenerated()
                upload(listener)
            }
        } catch (e: Exception) {
            Log.d("generateBackup", e.toString())

            Connection.instance.syncInProcess.value = false
            listener?.onError()
        }
    }

    fun import(password: String, encodedData: String, callback: (info: BackupInformation?, error: Int) -> Unit) {
        doAsync {
            try {
                // Same bytes as the AES key in generate, Base64-encoded with flag 0 because
                // decrypt takes the key as a string.
                val key = Base64.encodeToString(
                    Crypto.Hashing.hexStringToByteArray(
                        Crypto.Hashing.sha256(Crypto.Hashing.sha256(Auth.login!!) + password)
                    ),
                    0
                )
                // A failed decrypt becomes empty text. The parse or the cast then throws, which
                // the outer catch reports as badBackup.
                val root = Parser().parse(StringBuilder(Crypto.AES.decrypt(encodedData, key) ?: "")) as JsonObject
                if (!root.containsKey("login") || root["login"].toString() != Auth.login) {
                    callback(null, securityError)
                    return@doAsync
                }
                if (!root.containsKey("recoveryVersion")) {
                    callback(null, securityError)
                    return@doAsync
                }
                // A value that is not a number throws here and also ends as badBackup.
                if (root["recoveryVersion"].toString().toInt() != recoveryVersion) {
                    callback(null, incorrectVersion)
                    return@doAsync
                }

                var imported = 0
                val connect = Realm.getDefaultInstance()
                try {
                    // Every message is saved in one transaction, so if one save throws, Realm
                    // cancels the whole import and badBackup is reported.
                    connect.executeTransaction {
                        val messages = root["messages"] as JsonArray<*>
                        for (message in messages) {
                            if (message !is JsonObject) continue

                            val reply = if (message.containsKey("reply")) {
                                try {
                                    message["reply"].toString()
                                } catch (ignored: Exception) {
                                    null
                                }
                            } else {
                                null
                            }
                            Message.saveText(
                                connect,
                                SerializationUtils.processString(message["id"]),
                                SerializationUtils.processString(message["dialog"]),
                                SerializationUtils.processString(message["from"]),
                                SerializationUtils.processString(message["text"])
                            ) { _, _, createdMessage, _ ->
                                createdMessage.verifyLevel = Message.VERIFY_MISSING
                                createdMessage.status = SerializationUtils.processInt(message["status"])
                                createdMessage.time = SerializationUtils.processInt(message["date"])
                                createdMessage.reply = reply
                            }
                            // Counts every object handed to saveText, whether or not a matching
                            // message already existed.
                            imported++
                        }
                    }
                } finally {
                    connect.close()
                }

                // Rewrites the local backup from the database, now including the imported
                // messages, under the password that opened this data. Nothing is uploaded here.
                generate(password)

                callback(
                    BackupInformation(
                        root["recoveryDate"].toString().toInt(),
                        root["appVersion"].toString().toInt(),
                        imported,
                        file.path.split("/").last().contains(".local.")
                    ),
                    -1
                )
            } catch (e: Exception) {
                Log.d("import backup", e.toString())
                callback(null, badBackup)
            }
        }
    }

    /**
     * Hands the server's reply to cloud/get to the callback unchanged.
     */
    fun load(callback: (JsonObject?) -> Unit) {
        Connection.request("cloud/get", emptyList(), Connection.post) { result: JsonObject? ->
            callback(result)
        }
    }

}
