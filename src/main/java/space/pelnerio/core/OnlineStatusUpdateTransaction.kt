/*
 * Recomputes a profile's online flag from the update and persists it; the flag is true only for
 * the exact string "online". Going offline also stamps lastSeen with Connection.date(), and a null
 * profile makes this a no-op.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject
import io.realm.Realm
import space.pelnerio.ghostly.model.Profile

/**
 * Processing online status update
 */
class OnlineStatusUpdateTransaction(private val profile: Profile?, private val json: JsonObject, private val database: Realm) : Realm.Transaction {
    override fun execute(realm: Realm) {
        if(profile != null) {
            //Online status
            profile.online = json["status"].toString() == "online"

            //Last seen
            if (!profile.online)
                profile.lastSeen = Connection.date()
            database.copyToRealmOrUpdate(profile)
        }
    }

}
