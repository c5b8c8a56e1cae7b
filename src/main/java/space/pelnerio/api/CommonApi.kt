/*
 * Stores server data in the local Realm database. saveProfile merges a profile JSON object into a
 * stored or new Profile and syncs its device keys. search and updateSubscriptions send requests
 * through Connection and save the returned items inside a Realm transaction. saveProfile opens no
 * transaction itself, so callers must wrap it in one, as search does.
 */
package space.pelnerio.api

import android.util.Log

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject

import io.realm.Realm

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.model.ProfileDevice
import space.pelnerio.ghostly.support.SerializationUtils

object CommonApi {
  fun saveProfile(data: JsonObject, db: Realm, checkKeys: Boolean = true): Profile {
    val login = SerializationUtils.processString(data["login"])
    // Profiles are keyed by login. A missing one is created unmanaged, and the insertOrUpdate at
    // the end persists it either way.
    var profile = db.where(Profile::class.java).equalTo("login", login).findFirst()
    if (profile == null) profile = Profile(login)

    // Only string fields present in the JSON overwrite stored values; absent ones keep what the
    // database had.
    data.string("name")?.let { profile.name = it }
    data.string("about")?.let { profile.about = it }
    data.string("photo")?.let { profile.photo = it }

    // search passes checkKeys false, so search results never change the device list.
    if (data.containsKey("devices") && checkKeys) {
      try {
        // existed starts with every stored key for this login. Keys still in it after the loop
        // were not sent by the server and are deleted below.
        val existed = arrayListOf<String>()
        val verified = arrayListOf<String>()
        db.where(ProfileDevice::class.java).equalTo("login", login).findAll().forEach {
          existed.add(it.publicKey)
          if (it.isVerified) verified.add(it.publicKey)
        }

        (data["devices"] as JsonArray<JsonObject>).forEach {
          try {
            // The lookup is by publicKey alone, so a device stored under another login is
            // reassigned to this one.
            val device = db.where(ProfileDevice::class.java).equalTo("publicKey", it["publicKey"].toString()).findFirst()
            val item = device ?: ProfileDevice(it["publicKey"].toString())
            item.login = login
            item.currentMessageKey = it["messageKey"].toString()
            item.currentMessageKeySign = it["messageKeySign"].toString()
            item.currentMessageKeyDate = SerializationUtils.processInt(it["messageKeyDate"])

            db.copyToRealmOrUpdate(item)

            existed.remove(item.publicKey)
            verified.remove(item.publicKey)
          } catch (e: Exception) {
            Log.d("processKey", e.toString())
          }
        }

        // Any key left in verified is a verified device the server no longer lists. warnLevel is
        // raised to at least 1 and never lowered. Example: with stored verified keys A and B and
        // only A sent, verified ends as [B] and a warnLevel of 0 becomes 1.
        if (verified.size > 0 && profile.warnLevel < 1) profile.warnLevel = 1

        existed.forEach {
          db.where(ProfileDevice::class.java).equalTo("publicKey", it).findFirst()?.deleteFromRealm()
        }
      } catch (e: Exception) {
        Log.d("set device", e.toString())
      }
    }

    if (data.containsKey("lastSeen")) profile.lastSeen = SerializationUtils.processInt(data["lastSeen"])

    db.insertOrUpdate(profile)
    return profile
  }

  /**
   * callback receives saved channel ids and profile logins. It gets null for both when the
   * response is missing, reports no success, or hits an error outside a single item; a failing
   * item is logged and skipped.
   */
  fun search(query: String, callback: (channels: ArrayList<Int>?, profiles: ArrayList<String>?) -> Unit) {
    Connection.request("search", listOf("query" to query), Connection.post) { response ->
      if (response != null && response.containsKey("success") && response["success"].toString().toBoolean()) {
        val db = Realm.getDefaultInstance()
        db.executeTransaction {
          try {
            val channels = arrayListOf<Int>()
            val profiles = arrayListOf<String>()
            if (response.containsKey("channels"))
              (response["channels"] as JsonArray<JsonObject>).forEach {
                try {
                  channels.add(ChannelApi.saveChannel(it, db).id)
                } catch (e: Exception) {
                  Log.d("search", e.toString())
                }
              }

            if (response.containsKey("profiles"))
              (response["profiles"] as JsonArray<JsonObject>).forEach{
                try {
                  profiles.add(saveProfile(it, db, false).login)
                } catch (e: Exception) {
                  Log.d("search", e.toString())
                }
              }

            callback(channels, profiles)
          } catch(e: Exception) {
            callback(null, null)
            Log.d("search", e.toString())
          }
        }
        db.close()
      } else callback(null, null)
    }
  }

  fun updateSubscriptions() {
    Connection.request("settings/subscriptions", listOf(), Connection.post) { response ->
      if (response != null && response.containsKey("success") && response["success"].toString().toBoolean()) {
        val db = Realm.getDefaultInstance()
        try {
          db.executeTransaction {
            // With no subscriptions key nothing changes. Otherwise every subscribed channel is
            // cleared, then each returned channel is saved with subscription true.
            if (response.containsKey("subscriptions")) {
              db.where(Channel::class.java).equalTo("subscription", true).findAll().forEach {
                it.subscription = false
              }

              (response["subscriptions"] as JsonArray<JsonObject>).forEach { item ->
                ChannelApi.saveChannel(item, it) { ch ->
                  ch.subscription = true
                }
              }
            }
          }
        } catch (e: Exception) {
          Log.d("updateSubscriptions", e.toString())
        }
        db.close()
      }
    }
  }
}
