/*
 * Passes each socket update to Connection.processUpdate as parsed JSON. When the last argument is
 * an Ack, it is answered "ok" before parsing, so a malformed body is still acknowledged. A failure
 * at either step is logged and the update dropped.
 */
package space.pelnerio.core

import android.util.Log

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser

import io.socket.client.Ack
import io.socket.emitter.Emitter

/**
 * The socket's "update" listener: each update goes to Connection.processUpdate.
 */
class ConnectionEventListener(val connection: Connection) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        val body = try {
            (if (args.last() is Ack) {
                (args.last() as Ack).call("ok")
                // With an ack, the payload is the first argument: (json, ack) gives json.
                args.first()
            } else args.last()).toString()
        } catch (e: Exception) {
            Log.d("update error", e.toString())
            return
        }

        try {
            val o = Parser().parse(StringBuilder(body)) as JsonObject
            connection.processUpdate(o)
        } catch (e: Exception) {
            Log.d("Parsing", e.toString())
        }
    }
}
