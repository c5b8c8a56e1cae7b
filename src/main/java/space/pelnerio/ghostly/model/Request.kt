package space.pelnerio.ghostly.model

import android.util.Log
import io.realm.Realm
import io.realm.RealmObject
import io.socket.client.Ack
import space.pelnerio.core.Connection
import java.util.Timer
import java.util.TimerTask

/**
 * A socket emit kept until the server acknowledges it. There is no primary key, so the same
 * request can be stored as several rows.
 */
open class Request(): RealmObject() {

    open var action: String = ""
    open var data: String = ""

    constructor(action: String, data: String): this() {
        this.action = action
        this.data = data
    }

    companion object {
        fun resend() {
            val realm = Realm.getDefaultInstance()

            // The snapshot keeps the iteration stable. Each row is sent again as an important
            // request, which stores a new row if no "ok" comes, so the old row is deleted.
            realm.where(Request::class.java).findAll().createSnapshot().forEach {
                send(it.action, it.data)
                realm.executeTransaction { _ -> it.deleteFromRealm() }
            }

            // resending all failed messages
            realm.where(Message::class.java).equalTo("status", Message.sent).and().equalTo("type", Message.text).findAll().forEach {
                Connection.getInstance().sendMessage(it.id)
            }

            // resending all failed photos
            realm.where(Message::class.java).equalTo("status", Message.sent).and().equalTo("type", Message.photo).findAll().forEach {
                Connection.getInstance().sendMessage(it.id)
            }

            // resending all failed voices
            realm.where(Message::class.java).equalTo("status", Message.sent).and().equalTo("type", Message.voice).findAll().forEach {
                Connection.getInstance().sendMessage(it.id)
            }

            realm.close()
        }

        fun send(action: String, data: String, important: Boolean = true) {
            if(!important) {
                Connection.getInstance().connect.emit(action, data)
            } else {
                val timer = Timer()

                // Only an "ok" as the first ack argument cancels the timer and deletes every
                // matching row. Any other reply still lets the row be stored.
                Connection.getInstance().connect.emit(action, data, Ack { args ->
                    if (args.first().toString() == "ok") {
                        timer.cancel()

                        // The ack runs on a socket thread, so it opens its own Realm instance.
                        val backgroundRealm = Realm.getDefaultInstance()
                        try {
                            backgroundRealm.executeTransaction {
                                it.where(Request::class.java).equalTo("action", action)
                                        .and().equalTo("data", data).findAll().deleteAllFromRealm()
                            }
                        } catch (e: Exception) {
                            Log.d("request send", e.toString())
                        }
                        backgroundRealm.close()
                    }
                })

                // without an "ok" acknowledgement within 5 seconds the request is stored for a later resend
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // The task runs once, so its Timer thread is ended with it.
                        timer.cancel()
                        // This runs on the Timer thread, which needs its own Realm instance.
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction {
                            realm.insertOrUpdate(Request(action, data))
                        }
                        realm.close()
                    }
                }, 5000)
            }
        }
    }
}
