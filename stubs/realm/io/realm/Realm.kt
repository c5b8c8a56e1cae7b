// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
package io.realm

import android.content.Context
import java.io.Closeable
import java.io.File

/**
 * One handle on a store. Every instance of one configuration shares that configuration's store,
 * from any thread; a store is kept in its file, read when the process first opens it.
 */
class Realm internal constructor(internal val store: RealmStore) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    companion object {
        @Volatile internal var context: Context? = null
        @Volatile private var defaultConfiguration: RealmConfiguration? = null
        private val stores = HashMap<File, RealmStore>()

        @JvmStatic
        fun init(context: Context) {
            this.context = context.applicationContext ?: context
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = defaultConfiguration ?: RealmConfiguration.Builder().build()
            val store = synchronized(stores) {
                stores.getOrPut(configuration.realmFile.absoluteFile) { RealmStore(configuration.realmFile) }
            }
            return Realm(store)
        }
    }

    @Volatile
    var isClosed = false
        private set

    private fun checkOpen() = check(!isClosed) { "This Realm instance has already been closed" }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /** Runs the transaction and commits it; an exception rolls the store back and propagates. */
    fun executeTransaction(transaction: Transaction) {
        checkOpen()
        store.transaction { transaction.execute(this) }
    }

    /** Stores a copy of the object (and of the unmanaged objects it links), replacing the row with its key. */
    fun <E : RealmObject> copyToRealmOrUpdate(realmObject: E): E {
        checkOpen()
        @Suppress("UNCHECKED_CAST")
        return store.copy(realmObject, true) as E
    }

    fun insertOrUpdate(realmObject: RealmObject) {
        checkOpen()
        store.copy(realmObject, true)
    }

    fun insert(realmObject: RealmObject) {
        checkOpen()
        store.copy(realmObject, false)
    }

    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        checkOpen()
        @Suppress("UNCHECKED_CAST")
        return store.create(clazz, primaryKeyValue) as E
    }

    fun deleteAll() {
        checkOpen()
        store.deleteAll()
    }

    /** Called after each commit that changes the store. */
    fun addChangeListener(listener: RealmChangeListener<Realm>) {
        checkOpen()
        store.listeners.add(this, this, listener) { _, _ -> listener.onChange(this) }
    }

    fun removeAllChangeListeners() {
        store.listeners.remove { it.target === this }
    }

    /** Closing drops the listeners registered through this instance and its results. */
    override fun close() {
        if (isClosed) return
        isClosed = true
        store.listeners.remove { it.owner === this }
    }
}
