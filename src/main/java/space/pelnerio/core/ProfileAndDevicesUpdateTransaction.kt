/*
 * Applies a contact's profile update and synchronises their device list in one Realm transaction.
 * Scalar fields are copied only when their keys are present, except the online flag, which is
 * always recomputed. When a devices array is sent, every stored device for the login starts out
 * marked for deletion. Each device named in the update is then created or refreshed and unmarked,
 * and whatever remains marked is deleted. A previously verified device missing from the update
 * raises the profile's warning level before the profile is saved.
 */
package space.pelnerio.core

import android.util.Log
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import io.realm.Realm
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.model.ProfileDevice
import space.pelnerio.ghostly.support.SerializationUtils

/**
 * Processing profile update
 */
class ProfileAndDevicesUpdateTransaction(private val profile: Profile?, private val json: JsonObject, private val database: Realm) : Realm.Transaction {
    override fun execute(realm: Realm) {
        if(profile != null) {
            //Online status
            profile.online = json["status"].toString() == "online"

            //Last seen
            if (json.containsKey("lastSeen"))
                // A non-numeric lastSeen throws outside any try block, which makes
                // executeTransaction cancel the whole update.
                profile.lastSeen = json["lastSeen"].toString().toInt()

            //Photo
            if (json.containsKey("photo")) {
                profile.photo = json["photo"].toString()
            }
            //Profile about
            if (json.containsKey("about")) {
                profile.about = json["about"].toString()
            }
            //Profile name
            if (json.containsKey("name")) {
                profile.name = json["name"].toString()
            }

            //Profile devices
            if (json.containsKey("devices")) {
                // Failures anywhere in the device sync are logged and swallowed, so the profile
                // fields set above are still saved at the end.
                try {
                    val login = (json["login"]).toString()
                    val devicesSet = database.where(ProfileDevice::class.java).equalTo(
                        "login",
                        login
                    ).findAll()
                    // devices starts as every stored key for this login and serves as the deletion
                    // list; oldDevices holds just the verified ones.
                    val devices: MutableList<String> = arrayListOf()
                    val oldDevices: MutableList<String> = arrayListOf()
                    for (device in devicesSet) {
                        devices.add(device.publicKey)
                        if (device.isVerified) {
                            oldDevices.add(device.publicKey)
                        }
                    }
                    for (deviceObject in json["devices"] as JsonArray<*>) {
                        try {
                            val dev: JsonObject = deviceObject as JsonObject
                            // The lookup is by public key alone, so a known key stored under
                            // another login is reused and reassigned to this login below.
                            var device =
                                database.where(ProfileDevice::class.java).equalTo(
                                    "publicKey",
                                    dev["publicKey"].toString()
                                ).findFirst()
                            if (device == null) {
                                device = ProfileDevice(dev["publicKey"].toString())
                            }
                            device!!.login = login
                            device.currentMessageKey = dev["messageKey"].toString()
                            device.currentMessageKeySign = dev["messageKeySign"].toString()
                            device.currentMessageKeyDate = SerializationUtils.processInt(dev["messageKeyDate"])

                            realm.copyToRealmOrUpdate(device)
                            //Removing from deletion list
                            devices.remove(device.publicKey)
                            // Example: stored A (verified) and B, with an update listing B and C.
                            // C is created, A is deleted, and because A was verified warnLevel
                            // becomes at least 1.
                            oldDevices.remove(device.publicKey)

                        } catch (e: Exception) {
                            // A malformed entry is skipped, and its key, if already stored, stays
                            // in the deletion list.
                            Log.d("processKey", "$e")
                        }
                    }
                    //A previously verified device is missing from the update
                    if (oldDevices.size > 0) {
                        //Raise warning level to 1 if it is lower
                        if (profile.warnLevel < 1) profile.warnLevel = 1
                    }
                    //Deleting all devices that are not mentioned in profile update
                    devices.forEach { devId ->
                        val deviceToDelete =
                            database.where(ProfileDevice::class.java).equalTo(
                                "publicKey",
                                devId
                            ).findFirst()
                        deviceToDelete?.deleteFromRealm()
                    }
                } catch (e: Exception) {
                    Log.d("set device", e.toString())
                }
            }

            database.copyToRealmOrUpdate(profile)
        }
    }

}
