/*
 * Keeps the badge equal to the number of Dialog rows whose marked field is true. Attaching opens a
 * Realm and a live query on it, sets the count at once and again on every change, and detaching
 * undoes both.
 */
package space.pelnerio.ghostly.view

import android.content.Context

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

import space.pelnerio.ghostly.model.Dialog

/**
 * The Dialogs tab badge: how many chats are marked as having unread messages.
 */
class MessagesCounterView(context: Context) : CounterView(context) {
    private var db: Realm? = null
    private var marked: RealmResults<Dialog>? = null
    private val changeListener = object : RealmChangeListener<RealmResults<Dialog>> {
        override fun onChange(results: RealmResults<Dialog>) {
            count = results.size
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val realm = Realm.getDefaultInstance()
        db = realm
        marked = realm.where(Dialog::class.java).equalTo("marked", true).findAll().also {
            it.addChangeListener(changeListener)
            count = it.size
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The listener goes before the Realm is closed, because these results belong to that Realm
        // instance.
        marked?.removeAllChangeListeners()
        marked = null
        db?.close()
        db = null
    }
}
