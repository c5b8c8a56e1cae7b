/*
 * Realm transaction that stores profile fields from the JSON as AppSettings entries keyed photo,
 * about and name, writing only the keys that are present. The photo entry takes its value from the
 * src key.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject

import io.realm.Realm

import space.pelnerio.ghostly.model.AppSettings

internal class SettingsTransaction(private val json: JsonObject, private val database: Realm) : Realm.Transaction {

    override fun execute(realm: Realm) {
        with(database) {
            if (json.containsKey("src")) {
                insertOrUpdate(AppSettings("photo", json["src"].toString()))
            }
            if (json.containsKey("about")) {
                insertOrUpdate(AppSettings("about", json["about"].toString()))
            }
            if (json.containsKey("name")) {
                insertOrUpdate(AppSettings("name", json["name"].toString()))
            }
        }
    }

}
