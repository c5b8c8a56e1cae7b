// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
// The listener types. Each listener is called on the thread that registered it, after a commit.
package io.realm

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}

/** Which fields of an object a commit changed, or that it deleted the object. */
class ObjectChangeSet internal constructor(val isDeleted: Boolean, val changedFields: Array<String>)

fun interface RealmObjectChangeListener<T> {
    fun onChange(t: T, changeSet: ObjectChangeSet?)
}

/** A commit changed the store; the collection shows the new state when it is read. */
class OrderedCollectionChangeSet internal constructor()

fun interface OrderedRealmCollectionChangeListener<T> {
    fun onChange(t: T, changeSet: OrderedCollectionChangeSet)
}
