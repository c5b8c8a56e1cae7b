/*
 * Timer task that clears a user's typing indicator. It removes the JSON's who value from the
 * connection's typing collection and notifies observers only when that value was present.
 */
package space.pelnerio.core

import android.util.Log

import com.beust.klaxon.JsonObject

import java.util.TimerTask

class TypingTimerTask(private val owner: ConnectionEventListener, private val data: JsonObject) : TimerTask() {

    override fun run() {
        try {
            val typing = owner.connection.typing.value
            if (typing.contains(data["who"].toString())) {
                typing.remove(data["who"].toString())
                owner.connection.typing.notifyChange()
            }
        } catch (e: Exception) {
            Log.d("Typing", e.toString())
        }
    }

}
