package space.pelnerio.ghostly.view

import android.content.Context

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.support.observable.Observable

/**
 * The Notifications tab badge: the unread count the server sends, which opening the list resets.
 */
class NotificationsCounterView(context: Context) : CounterView(context) {
    // The socket sets the count on its own thread, so the view is updated on the main thread.
    private val countListener = object : Observable.Listener<Int>() {
        override fun onPropertyChanged(value: Int) {
            post { count = value }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Connection.instance.notificationsCount.addListener(countListener)
        count = Connection.instance.notificationsCount.value
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Connection.instance.notificationsCount.removeListener(countListener)
    }
}
