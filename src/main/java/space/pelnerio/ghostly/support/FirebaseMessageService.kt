/*
 * Handles incoming cloud push messages and push-token changes. Each message first makes sure the
 * three notification channels exist, then is routed by its "type" data field. "messages" is passed
 * to Notifications.cloudNotification with its count. "notification" builds a high-priority
 * notification in the main channel that opens MessengerActivity. A new token is passed to
 * Connection.instance.pushSubscribe.
 */
package space.pelnerio.ghostly.support

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import space.pelnerio.core.Connection
import space.pelnerio.core.Notifications
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.navigation.activities.MessengerActivity

/**
 * Internal rather than private, so other code in the module can post to the channel that
 * createCloudMessagesChannel registers.
 */
internal const val CLOUD_MESSAGES_NOTIFICATION_CHANNEL_ID =
    "space.pelnerio.ghostly.CloudMessagesChannel"

private const val MAIN_NOTIFICATION_CHANNEL_ID = "space.pelnerio.ghostly.Notifcations"

private const val POSTS_NOTIFICATION_CHANNEL_ID = "space.pelnerio.ghostly.PostsChannel"

class FirebaseMessageService : FirebaseMessagingService() {

    /**
     * Lazy so the system service is looked up only after the service has a context, on first use
     * from a channel or notify call.
     */
    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun createCloudMessagesChannel() {
        // Channels exist only from API 26 (O); on older devices this does nothing and
        // notifications rely on builder priority and defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CLOUD_MESSAGES_NOTIFICATION_CHANNEL_ID,
                getString(R.string.messages_in_the_cloud),
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createMainNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                MAIN_NOTIFICATION_CHANNEL_ID,
                getString(R.string.notifications),
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createPostsChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                POSTS_NOTIFICATION_CHANNEL_ID,
                getString(R.string.channels),
                NotificationManager.IMPORTANCE_MIN,
            )
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun processMessage(remoteMessage: RemoteMessage) {
        // A missing "type" becomes the string "null", which matches neither branch, so the message
        // is dropped silently.
        if (remoteMessage.data["type"].toString() == "messages") {
            try {
                // A missing count becomes 0. Any exception from parsing or posting is dropped
                // here, so it never reaches the log in onMessageReceived.
                Notifications.cloudNotification(remoteMessage.data["count"]?.toInt() ?: 0, this)
            } catch (e: Exception) {
            }
        } else if (remoteMessage.data["type"].toString() == "notification") {

            val startMainActivityIntent = Intent(this, MessengerActivity::class.java)
            startMainActivityIntent.putExtra("notifications", true)
            // The request code is the low 28 bits of the current time, so it is non-negative and
            // differs between notifications, which keeps their pending intents apart.
            val pendingIntent = PendingIntent.getActivity(this, (System.currentTimeMillis() and 0xfffffff).toInt(),
                startMainActivityIntent, 0)

            val action = remoteMessage.data["target"]
            // Only target "mention" picks the mention text; any other or missing target shows the
            // comment text.
            val message = if (action == "mention") resources.getString(R.string.notification_mention) else resources.getString(
                R.string.notification_comment)
            val notificationBuilder =
                NotificationCompat.Builder(this, MAIN_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(resources.getString(R.string.notifications))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setShowWhen(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setColor(Color.BLUE)
                    .setLocalOnly(true)
                    .setDefaults(Notification.DEFAULT_ALL)
            // A non-numeric count makes parseInt throw; onMessageReceived catches and logs it, and
            // no notification is shown.
            if (remoteMessage.data["count"] != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setNumber(Integer.parseInt(remoteMessage.data["count"]!!))
            }
            // The black vector icons are used on Lollipop and later; older versions fall back to
            // the launcher background drawable.
            notificationBuilder.setSmallIcon(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                if (action == "mention") R.drawable.ic_reply_black_24dp else R.drawable.ic_mode_comment_black_24dp
            else R.drawable.ic_launcher_background)

            val notification = notificationBuilder.build()
            // The fixed id 0 makes each new notification of this kind replace the previous one.
            notificationManager.notify(0, notification)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Channels are registered before processing so that the channel id the builder uses exists
        // on O and later.
        createCloudMessagesChannel()
        createPostsChannel()
        createMainNotificationChannel()
        try {
            processMessage(remoteMessage)
        } catch (e: Exception) {
            Log.d("processMessaage", e.toString())
        }
    }

    override fun onNewToken(newToken: String) {
        // Each refreshed token is sent straight to the shared connection for push subscription.
        Connection.instance.pushSubscribe(newToken)
    }
}
