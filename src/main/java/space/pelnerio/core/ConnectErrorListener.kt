/*
 * Socket listener that logs each connect-error argument as a string under the EVENT_CONNECT_ERROR
 * tag.
 */
package space.pelnerio.core

import android.util.Log

import io.socket.emitter.Emitter

internal object ConnectErrorListener : Emitter.Listener {

    override fun call(vararg args: Any) {
        for (arg in args) {
            Log.d("EVENT_CONNECT_ERROR", arg.toString())
        }
    }

}
