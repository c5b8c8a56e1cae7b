/*
 * Realm transaction that applies a server status to the stored Message whose id matches the JSON
 * id. Known status strings map to Message constants, and any other string becomes Message.error.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject

import io.realm.Realm

import space.pelnerio.ghostly.model.Message

internal class MessageStatusTransaction(private val database: Realm, private val json: JsonObject) : Realm.Transaction {

    override fun execute(realm: Realm) {
        database.where(Message::class.java).equalTo("id", json["id"].toString()).findFirst()?.let {
            val status = when (json["status"].toString()) {
                "broken" -> Message.broken
                "readed" -> Message.read
                "delivered" -> Message.delivered
                "waiting" -> Message.waiting
                else -> Message.error
            }
            // status only moves forward, but a broken message always takes the new one
            if (status > it.status || it.status == Message.broken) {
                it.status = status
                // Writes go through the database given to the constructor, not the realm passed to
                // execute.
                database.insertOrUpdate(it)
            }
        }
    }

}
