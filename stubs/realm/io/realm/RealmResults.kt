// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
package io.realm

/** A list of rows that follows the store, as the project's RealmRecyclerViewAdapter takes it. */
interface OrderedRealmCollection<E> : List<E> {
    /** False once the Realm that made it is closed. */
    val isValid: Boolean
}

/**
 * A query's result as a List. It runs the query again when it is read after the store changed,
 * so it shows the rows as they are after each commit; iterating goes over the rows as they were
 * when the iteration began.
 */
class RealmResults<E : RealmObject> internal constructor(
    val realm: Realm,
    private val query: () -> List<E>
) : AbstractList<E>(), OrderedRealmCollection<E> {
    private class Rows<E>(val version: Long, val list: List<E>)

    @Volatile
    private var rows = Rows(realm.store.version, query())

    private fun rows(): List<E> {
        val current = rows
        if (current.version == realm.store.version) return current.list
        return Rows(realm.store.version, query()).also { rows = it }.list
    }

    override val size: Int get() = rows().size

    override fun get(index: Int): E = rows()[index]

    override fun iterator(): Iterator<E> = rows().iterator()

    override val isValid: Boolean get() = !realm.isClosed

    /** Deletes every row of the result from the store; true if there were any. */
    fun deleteAllFromRealm(): Boolean {
        val rows = rows()
        realm.store.delete(rows)
        return rows.isNotEmpty()
    }

    /** The rows as they are now, a list that later commits don't change. */
    fun createSnapshot(): List<E> = rows().toList()

    /** Called after each commit that changes the store, on this thread. */
    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        realm.store.listeners.add(realm, this, listener) { _, _ -> listener.onChange(this) }
    }

    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) {
        realm.store.listeners.add(realm, this, listener) { _, _ -> listener.onChange(this, OrderedCollectionChangeSet()) }
    }

    fun removeChangeListener(listener: RealmChangeListener<RealmResults<E>>) = removeListener(listener)

    fun removeChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) = removeListener(listener)

    private fun removeListener(listener: Any) {
        realm.store.listeners.remove { it.target === this && it.listener === listener }
    }

    fun removeAllChangeListeners() {
        realm.store.listeners.remove { it.target === this }
    }
}
