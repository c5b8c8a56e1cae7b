/*
 * Applies a channel post update inside a Realm write. Only the "remove" action is handled: it
 * deletes the stored ChannelPost whose numeric id matches, and any other action leaves the
 * database untouched.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject
import io.realm.Realm
import space.pelnerio.ghostly.model.ChannelPost

/**
 * Processing channel post update
 */
class ChannelPostUpdateTransaction(private val json: JsonObject) : Realm.Transaction {
    override fun execute(realm: Realm) {
        //Remove post if command is "remove"
        if(json.containsKey("act") && json["act"].toString() == "remove") {
            val post =
                realm.where(ChannelPost::class.java).equalTo(
                    "id",
                    (json["id"].toString()).toInt()
                ).findFirst()
            post?.deleteFromRealm()
        }
    }

}
