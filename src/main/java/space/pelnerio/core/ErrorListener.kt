/*
 * Socket error listener that logs each argument under EVENT_ERROR. For SocketIOException and
 * EngineIOException it logs the cause's message when one exists, otherwise the exception text.
 * Other arguments are logged as their own string, and any exception thrown while logging is
 * swallowed.
 */
package space.pelnerio.core

import android.util.Log

import io.socket.client.SocketIOException
import io.socket.emitter.Emitter
import io.socket.engineio.client.EngineIOException

internal object ErrorListener : Emitter.Listener {

    override fun call(vararg args: Any) {
        try {
            for (arg in args) {
                val error = when (arg) {
                    is SocketIOException -> arg.cause?.message ?: arg.toString()
                    is EngineIOException -> arg.cause?.message ?: arg.toString()
                    else -> {
                        Log.d("EVENT_ERROR", arg.toString())
                        continue
                    }
                }
                Log.d("EVENT_ERROR", error)
            }
        } catch (e: Exception) {
        }
    }

}
