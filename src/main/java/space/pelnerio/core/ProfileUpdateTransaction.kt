/*
 * Realm transaction that merges a server profile update into a Profile and its devices. Scalar
 * fields are copied only when their keys are present, but online is recomputed every time. When
 * devices is present, the stored devices for the login are reconciled: listed keys are upserted,
 * stored keys missing from the list are deleted, and a missing verified key raises warnLevel to at
 * least 1. The profile is saved last, even if device handling failed.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject

import io.realm.Realm

import android.util.Log

import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.model.ProfileDevice
import space.pelnerio.ghostly.support.SerializationUtils

internal class ProfileUpdateTransaction(private val profile: Profile?, private val json: JsonObject, private val database: Realm) : Realm.Transaction {

    override fun execute(realm: Realm) {
        profile?.let {
            // A missing status key reads as the string null, so online becomes false.
            it.online = json["status"].toString() == "online"
            if (json.containsKey("lastSeen")) {
                it.lastSeen = json["lastSeen"].toString().toInt()
            }
            if (json.containsKey("photo")) {
                it.photo = json["photo"].toString()
            }
            if (json.containsKey("about")) {
                it.about = json["about"].toString()
            }
            if (json.containsKey("name")) {
                it.name = json["name"].toString()
            }

            if (json.containsKey("devices")) {
                try {
                    val login = json["login"].toString()
                    val profileDevices = database.where(ProfileDevice::class.java).equalTo("login", login).findAll()
                    // Both lists start as every stored key for this login. Keys seen in the
                    // payload are removed below, so whatever remains afterwards is stale.
                    val publicKeys = mutableListOf<String>()
                    val verifiedKeys = mutableListOf<String>()
                    for (profileDevice in profileDevices) {
                        publicKeys.add(profileDevice.publicKey)
                        if (profileDevice.isVerified) {
                            verifiedKeys.add(profileDevice.publicKey)
                        }
                    }
                    for (dJson in json["devices"] as JsonArray<*>) {
                        try {
                            dJson as JsonObject
                            // Reuses the stored device for this key or creates one, so a repeated
                            // key updates the same row.
                            val profileDevice = database.where(ProfileDevice::class.java).equalTo("publicKey", dJson["publicKey"].toString()).findFirst()
                                    ?: ProfileDevice(dJson["publicKey"].toString())
                            profileDevice.login = login
                            profileDevice.currentMessageKey = dJson["messageKey"].toString()
                            profileDevice.currentMessageKeySign = dJson["messageKeySign"].toString()
                            profileDevice.currentMessageKeyDate = SerializationUtils.processInt(dJson["messageKeyDate"])

                            realm.copyToRealmOrUpdate(profileDevice)
                            publicKeys.remove(profileDevice.publicKey)
                            verifiedKeys.remove(profileDevice.publicKey)
                        } catch (e: Exception) {
                            // A bad entry is logged and skipped without stopping the rest of the
                            // list.
                            Log.d("processKey", e.toString())
                        }
                    }

                    // Example: stored keys A (verified) and B, and the payload lists only B. A
                    // stays in verifiedKeys, so warnLevel rises from 0 to 1, and A is deleted
                    // below.
                    if (verifiedKeys.size > 0) {
                        if (it.warnLevel < 1) {
                            it.warnLevel = 1
                        }
                    }

                    for (publicKey in publicKeys) {
                        val profileDevice = database.where(ProfileDevice::class.java).equalTo("publicKey", publicKey).findFirst()
                        profileDevice?.deleteFromRealm()
                    }
                } catch (e: Exception) {
                    Log.d("set device", e.toString())
                }
            }

            database.copyToRealmOrUpdate(profile)
        }
    }

}
