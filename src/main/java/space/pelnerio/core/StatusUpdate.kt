/*
 * Sends a message status report to the contact through the statusOfMessage request in the
 * background; a read status first marks the local message as read.
 */
package space.pelnerio.core

import com.beust.klaxon.JsonObject

import io.realm.Realm

import org.jetbrains.anko.AnkoAsyncContext

import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Request

internal class StatusUpdate(private val to: String, private val id: String, private val status: Int): (AnkoAsyncContext<Connection>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Connection>) {
        val json = JsonObject()
        json.put("to", to)
        json.put("id", id)
        // For statuses other than read, broken and delivered, the JSON carries only "to" and "id".
        when (status) {
            Message.read -> {
                // The wire value for read is "readed".
                json.put("status", "readed")
                with(Realm.getDefaultInstance()) {
                    executeTransaction(MarkReadedTransaction(this, json))
                    close()
                }
            }
            Message.broken -> json.put("status", "broken")
            Message.delivered -> json.put("status", "delivered")
        }
        Request.send("statusOfMessage", json.toJsonString())
    }
}
