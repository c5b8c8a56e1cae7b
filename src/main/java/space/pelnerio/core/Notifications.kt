/*
 * Builds and cancels the app's local notifications: one per incoming chat message and one summary
 * for messages waiting in the cloud. messageSend reads the stored message and its author's profile
 * from the default Realm, builds the text from the message type, and posts it on the chats
 * channel. It creates that channel first if needed. A chat notification is keyed by the author as
 * tag and the message id's hash, and messageCancel must pass the same pair. The cloud notification
 * is untagged with a fixed id, so each post replaces the last.
 */
package space.pelnerio.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import io.realm.Realm

import java.lang.ref.WeakReference

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.navigation.activities.MessengerActivity
import space.pelnerio.ghostly.support.CLOUD_MESSAGES_NOTIFICATION_CHANNEL_ID

/**
 * The local notifications: one per incoming message, in the chats group (tag = author, id from
 * the message id), and the one for messages waiting in the cloud that a push reports.
 */
object Notifications {
    /**
     * Serves both as the cloud notification id and as its PendingIntent request code.
     */
    private const val cloudNotificationId = 1

    /**
     * Held weakly so this object does not keep the activity alive. If it was never set or has been
     * cleared, notifications are never suppressed.
     */
    private var messengerActivity: WeakReference<MessengerActivity>? = null

    fun setMessengerActivity(activity: MessengerActivity) {
        messengerActivity = WeakReference(activity)
    }

    /**
     * Posts the notification of a stored incoming message; nothing is posted while its chat is open
     * in front, where the message is shown (and read) at once.
     */
    fun messageSend(id: String, context: Context) {
        // Opened for each call and closed in finally, so the early returns below still release it.
        val realm = Realm.getDefaultInstance()
        try {
            // An id with no stored message posts nothing.
            val message = realm.where(Message::class.java).equalTo("id", id).findFirst() ?: return
            // The open fragment's id is compared with "DIALOG_" plus the dialog, e.g. dialog
            // "alice" gives "DIALOG_alice".
            if (messengerActivity?.get()?.getActiveFragment()?.getUniqueId() == "DIALOG_${message.dialog}") return
            // Falls back to "@" plus the author when no profile matches or it has no dialog title.
            val title = realm.where(Profile::class.java).equalTo("login", message.author).findFirst()
                ?.dialogTitle ?: "@${message.author}"
            val text = when (message.type) {
                // A photo without a caption shows the generic photo label.
                Message.photo -> message.text.ifEmpty { context.getString(R.string.photo) }
                Message.voice -> context.getString(R.string.audio_message)
                Message.document -> context.getString(R.string.document)
                else -> message.text
            }
            val intent = Intent(context, MessengerActivity::class.java).putExtra("dialog", message.dialog)
            createChannel(context)
            val notification = NotificationCompat.Builder(context, CHATS_NOTIFICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_outline_chat_bubble_outline_24px)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(message.time * 1000L)
                .setShowWhen(true)
                .setGroup(CHATS_NOTIFICATIONS_GROUP_ID)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(PendingIntent.getActivity(context, message.dialog.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build()
            // A later message with the same author and id hash replaces this notification.
            manager(context).notify(message.author, id.hashCode(), notification)
        } catch (e: Exception) {
            // Any failure is only logged, so a message can go without a notification.
            Log.d("Notifications.message", e.toString())
        } finally {
            realm.close()
        }
    }

    fun messageCancel(id: String, author: String, context: Context) {
        manager(context).cancel(author, id.hashCode())
    }

    /**
     * count messages wait on the server for this account; opening the app fetches them.
     */
    fun cloudNotification(count: Int, context: Context) {
        val intent = Intent(context, MessengerActivity::class.java).putExtra("dialogs", true)
        val notification = NotificationCompat.Builder(context, CLOUD_MESSAGES_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cloud_black_24dp)
            .setContentTitle(context.getString(R.string.messages_in_the_cloud))
            .setContentText(count.toString())
            .setNumber(count)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(PendingIntent.getActivity(context, cloudNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        manager(context).notify(cloudNotificationId, notification)
    }

    fun cloudCancel(context: Context) {
        manager(context).cancel(cloudNotificationId)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The chats channel, on which each incoming message is posted. */
    private fun createChannel(context: Context) {
        // Channels exist only from Android O on. The check avoids recreating the channel on each
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager(context).getNotificationChannel(CHATS_NOTIFICATIONS_CHANNEL_ID) == null
        ) {
            manager(context).createNotificationChannel(
                NotificationChannel(
                    CHATS_NOTIFICATIONS_CHANNEL_ID,
                    context.getString(R.string.dialogs),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    setShowBadge(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    enableLights(true)
                }
            )
        }
    }
}
