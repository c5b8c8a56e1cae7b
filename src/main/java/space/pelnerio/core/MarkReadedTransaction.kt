/*
 * Sets the stored message whose id equals the JSON "id" value to read status.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject

import io.realm.Realm

import space.pelnerio.ghostly.model.Message

internal class MarkReadedTransaction(private val realm: Realm, private val json: JsonObject): Realm.Transaction {

    override fun execute(r: Realm) {
        // If no message has that id, findFirst returns null and nothing is written.
        realm.where(Message::class.java).equalTo("id", json["id"].toString()).findFirst()?.apply {
            status = Message.read
            realm.insertOrUpdate(this)
        }
    }
}
