/*
 * Fetches the notification list from the server, turns mention and comment entries into
 * NotificationData and reports the outcome through a ResolveCallback. Calls are throttled against
 * Auth.lastNotificationsUpdate. That timestamp is refreshed only after a successful parse, and the
 * shared notification counter on Connection.instance is zeroed at the same point.
 */
package space.pelnerio.api

import android.util.Log
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.SerializationUtils

object NotificationsApi {
    fun getNotifications(callback: ResolveCallback) {
        // Throttle: if fewer than 3 units of Connection.date() have passed since the last
        // successful load, the call reports success at once with no data and sends no request. For
        // example, a last update of 98 and a current value of 100 give 2, which is throttled.
        if (Connection.date() - Auth.lastNotificationsUpdate < 3) {
            Log.d("updateFeed", "Limit")
            callback.onTargetResolved(true)
            return
        }

        Connection.request("notifications?read=1", listOf(), Connection.get) { json ->
            if (json != null && json.containsKey("success") && json["success"].toString().toBoolean()) {
                try {
                    // A missing or wrongly typed array throws here and lands in the catch, which
                    // reports failure.
                    val notifications = json["notifications"] as JsonArray<*>
                    val results = arrayListOf<NotificationData>()

                    // Typed entries use up this count before their type is checked. With unread 2
                    // and entries mention, like, comment, the mention and like consume it and the
                    // comment is not marked new.
                    var unread = SerializationUtils.processInt(json["unread"])

                    if (notifications.size > 0) {
                        for (entry in notifications) {
                            val notification = entry as JsonObject

                            // Untyped entries are skipped without consuming the unread count.
                            if (!notification.containsKey("type"))
                                continue

                            var isNew = false

                            // The first "unread" entries are the new ones
                            if (unread > 0) {
                                unread--
                                isNew = true
                            }

                            // Only mention and comment produce results; any other type is dropped
                            // silently.
                            when (val type = SerializationUtils.processString(notification["type"])) {
                                "mention", "comment" -> {
                                    // A missing comment or author object throws, which discards
                                    // the whole list, not just this entry.
                                    val comment = notification["comment"] as JsonObject
                                    val author = comment["author"] as JsonObject
                                    val avatar = SerializationUtils.processString(author["photo"])

                                    // Falls back to the login with an @ prefix when the display
                                    // name is empty.
                                    val name = SerializationUtils.processString(author["name"]).let {
                                        if (it.isNotEmpty()) {
                                            it
                                        } else {
                                            "@" + SerializationUtils.processString(author["login"])
                                        }
                                    }

                                    val cover = SerializationUtils.processString(notification["photo"])
                                    val text = SerializationUtils.processString(comment["text"])
                                    val link = SerializationUtils.processString(notification["link"])
                                    val notificationType = if (type == "mention") NotificationData.TYPE_MENTION else NotificationData.TYPE_COMMENT

                                    results.add(
                                        NotificationData(cover, avatar, notificationType, isNew, link,
                                            name, text)
                                    )
                                }
                            }

                        }
                    }

                    // Reached only when every entry parsed. A failure skips this, so the timestamp
                    // stays old and the next call is not throttled.
                    Connection.instance.notificationsCount.value = 0
                    Auth.lastNotificationsUpdate = Connection.date()
                    callback.onTargetResolved(true, results)
                } catch (e: Exception) {
                    Log.d("getNotifications", e.toString())
                    callback.onTargetResolved(false)
                }
            } else {
                callback.onTargetResolved(false)
            }
        }
    }
}
