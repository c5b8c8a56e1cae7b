/*
 * Sends account security requests through Connection and turns their JSON replies into callback
 * results. Sign-in and sign-up attach a device description built from Device's public key. On
 * success both store the login and token in Auth, hand the returned user to DialogManager and then
 * sync Auth storage. Most callbacks receive null when no JSON came back and false when success is
 * absent or false.
 */
package space.pelnerio.core

import android.os.Build
import android.util.Base64
import android.util.Log
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import space.pelnerio.ghostly.managers.DialogManager
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.SerializationUtils

object Authorization {
    private fun getDeviceData(): String {
        // Must run before publicKey is read; the !! below throws if the key is still null.
        Device.generateKeysFile()

        // Base64.DEFAULT wraps lines, so the encoded key contains newline characters.
        val encodedKey = Base64.encodeToString(Device.publicKey!!.encoded, Base64.DEFAULT)

        val device = hashMapOf(
            "platform" to "android",
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "key" to encodedKey
        )

        return JsonObject(device).toJsonString()
    }

    fun changePassword(oldPassword: String, newPassword: String, callback: (result: Boolean?) -> Unit) {
        Connection.request("security/password", listOf(
            "old" to oldPassword,
            "new" to newPassword
        ), Connection.post) { json ->
            if (json == null)
                callback(null)
            else
                callback(json["success"].toString().toBoolean())
        }
    }

    fun clearSessions(callback: (result: Boolean?) -> Unit) {
        // Unlike changePassword, a missing response is reported as false, so this callback never
        // receives null.
        Connection.request("security/sessions", listOf(), Connection.delete) { json ->
            callback(json != null && json["success"].toString().toBoolean())
        }
    }

    fun getSessions(callback: (current: ServiceSession?, sessions: ArrayList<ServiceSession>?) -> Unit) {
        Connection.request("security/sessions", listOf(), Connection.get) { json ->
            if (json != null && json["success"].toString().toBoolean()) {
                val sessions = arrayListOf<ServiceSession>()
                val jsonSessions = json["sessions"] as JsonArray<*>

                var current: ServiceSession? = null

                for (ct in jsonSessions) {
                    // An entry that fails to parse is logged and skipped; the remaining entries
                    // are still read.
                    try {
                        val data = ct as JsonObject
                        var session: ServiceSession? = null
                        val platform = SerializationUtils.processString(data["platform"])

                        // Only browser and android platforms build a session. Browser sessions get
                        // a fixed name with the OS as detail, and android ones use model and
                        // manufacturer.
                        when (platform) {
                            "browser" -> session = ServiceSession(
                                true, "Ghostly Web",
                                SerializationUtils.processString(data["os"]),
                                SerializationUtils.processInt(data["accessed"])
                            )

                            "android" -> session = ServiceSession(
                                false,
                                SerializationUtils.processString(data["model"]),
                                SerializationUtils.processString(data["manufacturer"]),
                                SerializationUtils.processInt(data["accessed"])
                            )
                        }

                        // The entry flagged isCurrent is kept out of the list. If several are
                        // flagged the last one wins, and a flagged entry with an unknown platform
                        // leaves current null.
                        if (data.containsKey("isCurrent") && data["isCurrent"].toString()
                                .toBoolean()
                        ) {
                            current = session
                        } else if (session != null) {
                            sessions.add(session)
                        }
                    } catch (e: Exception) {
                        Log.d("parseSessions", e.toString())
                    }
                }

                // Most recently accessed first
                sessions.sortWith { first, second ->
                    val time1 = first?.lastAccess ?: 0
                    // Sorts descending by lastAccess with null treated as 0, so accesses 50 and 20
                    // compare to -1 and 50 comes first.
                    val time2 = second?.lastAccess ?: 0

                    when {
                        time1 > time2 -> -1
                        time1 < time2 -> 1
                        else -> 0
                    }
                }

                callback(current, sessions)
            } else
                callback(null, null)
        }
    }

    fun signIn(login: String, password: String, callback: (result: Boolean?) -> Unit) {
        Connection.request("security/auth", listOf(
            "login" to login,
            "password" to password,
            "device" to this.getDeviceData()
        ), Connection.post) { json ->
            when {
                json == null -> callback(null)
                // Success without a token counts as a failed sign-in.
                json["success"].toString().toBoolean() && json.containsKey("token") -> {
                    // Login and token are set first; the profile steps and syncStorageData follow
                    // in this order before the callback reports true.
                    Auth.login = login
                    Auth.token = json.string("token")
                    DialogManager.resolveProfile(login)
                    DialogManager.processProfile(json["user"] as JsonObject)
                    Auth.syncStorageData()
                    callback(true)
                }
                else -> callback(false)
            }
        }
    }

    fun signUp(login: String, password: String, callback: (result: Boolean?, taken: Boolean?) -> Unit) {
        Connection.request("security/auth/register", listOf(
            "login" to login,
            "password" to password,
            "device" to this.getDeviceData()
        ), Connection.post) { json ->
            when {
                json == null -> callback(null, null)
                json["success"].toString().toBoolean() && json.containsKey("token") -> {
                    Auth.login = login
                    Auth.token = json.string("token")
                    DialogManager.resolveProfile(login)
                    DialogManager.processProfile(json["user"] as JsonObject)
                    Auth.syncStorageData()
                    callback(true, null)
                }
                // The second argument is false only when the reply carries an available field;
                // otherwise it stays null.
                json.containsKey("available") -> callback(false, false)
                else -> callback(false, null)
            }
        }
    }
}
