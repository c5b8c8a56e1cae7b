// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
package io.realm

/**
 * The models' base class. An object is unmanaged until it is stored; the store keeps the object
 * itself as the row. Outside a transaction, findFirst hands out an object of its own that shows
 * the row ([row]): what a transaction sets on it goes to the row at the commit, and each commit
 * shows it the row's new values. Results and links hand out the row itself.
 */
abstract class RealmObject {
    @Transient internal var store: RealmStore? = null
    @Volatile @Transient internal var removed = false
    /** The row that this object shows, for an object that findFirst handed out. */
    @Transient internal var row: RealmObject? = null

    /** False once the row is deleted (or its transaction rolled back); an unmanaged object is valid. */
    val isValid: Boolean
        @JvmName("isValidRow") get() = !removed

    fun isValid(): Boolean = !removed

    /** The Realm of the store that holds this row. */
    val realm: Realm
        get() = store?.handle ?: throw IllegalStateException("This object is not managed by a Realm")

    fun deleteFromRealm() {
        val store = store ?: throw IllegalStateException("This object is not managed by a Realm")
        if (removed) throw IllegalStateException("This object was already deleted")
        store.delete(listOf(this))
    }

    /** Called after each commit that modifies or deletes this row; the listener is this object's own. */
    fun <E : RealmObject> addChangeListener(listener: RealmChangeListener<E>) {
        @Suppress("UNCHECKED_CAST")
        listenTo(listener) { _, _ -> listener.onChange(this as E) }
    }

    fun <E : RealmObject> addChangeListener(listener: RealmObjectChangeListener<E>) {
        @Suppress("UNCHECKED_CAST")
        listenTo(listener) { deleted, fields -> listener.onChange(this as E, ObjectChangeSet(deleted, fields)) }
    }

    private fun listenTo(listener: Any, call: (Boolean, Array<String>) -> Unit) {
        val store = store ?: throw IllegalStateException("Only managed objects can have listeners")
        store.listeners.add(null, this, listener, call)
    }

    fun removeAllChangeListeners() {
        store?.listeners?.remove { it.target === this }
    }
}
