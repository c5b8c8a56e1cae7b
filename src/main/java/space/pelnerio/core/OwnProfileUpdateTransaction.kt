/*
 * Stores the current account's own photo, about text and name as AppSettings entries, one entry
 * for each of those keys present in the update. Keys absent from the JSON leave their stored
 * entries unchanged.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject
import io.realm.Realm
import space.pelnerio.ghostly.model.AppSettings

/**
 * Processing user update for current account
 */
class OwnProfileUpdateTransaction(private val json: JsonObject, private val database: Realm) : Realm.Transaction {
    override fun execute(realm: Realm) {
        //Profile photo
        if(json.containsKey("src")){
            // A key present with a JSON null value is still written, as the text "null", because
            // toString is called on the null value.
            database.insertOrUpdate(
                AppSettings(
                    "photo",
                    json["src"].toString()
                )
            )
        }
        //Profile about
        if(json.containsKey("about")){
            database.insertOrUpdate(
                AppSettings(
                    "about",
                    json["about"].toString()
                )
            )
        }
        //Profile name
        if(json.containsKey("name")){
            database.insertOrUpdate(
                AppSettings(
                    "name",
                    json["name"].toString()
                )
            )
        }
    }

}
