/*
 * Realm transaction that sets a profile's online flag from the JSON status. It stamps lastSeen
 * with Connection.date() when the profile goes offline and then saves it. A null profile does
 * nothing.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject

import io.realm.Realm

import space.pelnerio.ghostly.model.Profile

internal class ProfileOnlineTransaction(private val profile: Profile?, private val json: JsonObject, private val database: Realm) : Realm.Transaction {

    override fun execute(realm: Realm) {
        profile?.let {
            it.online = json["status"].toString() == "online"
            if (!it.online) {
                it.lastSeen = Connection.date()
            }
            database.copyToRealmOrUpdate(profile)
        }
    }

}
