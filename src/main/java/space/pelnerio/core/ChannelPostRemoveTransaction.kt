/*
 * Realm transaction that deletes the ChannelPost whose id equals the JSON id, but only when the
 * JSON's act field reads remove.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject

import io.realm.Realm

import space.pelnerio.ghostly.model.ChannelPost

internal class ChannelPostRemoveTransaction(private val json: JsonObject) : Realm.Transaction {

    override fun execute(realm: Realm) {
        if (json.containsKey("act") && json["act"].toString() == "remove") {
            realm.where(ChannelPost::class.java).equalTo("id", json["id"].toString().toInt()).findFirst()?.deleteFromRealm()
        }
    }

}
