// Stand-in for Realm: an in-memory object store written from the app's call sites (stubs/realm).
// The store behind every Realm instance of one configuration: its rows, transactions and listeners.
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A model class seen by reflection: its persisted fields and its primary key. */
internal class Model private constructor(val cls: Class<*>) {
    val fields: List<Field> = cls.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
    val primaryKey: Field? = fields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    private val byName = fields.associateBy { it.name }

    fun field(name: String): Field =
        byName[name] ?: throw IllegalArgumentException("Field '$name' does not exist in '${cls.simpleName}'")

    fun newInstance(): RealmObject =
        cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as RealmObject

    companion object {
        private val models = HashMap<Class<*>, Model>()

        /** The model of a class: the class right below RealmObject in its hierarchy. */
        fun of(cls: Class<*>): Model {
            var model = cls
            while (model.superclass != null && model.superclass != RealmObject::class.java && model != RealmObject::class.java)
                model = model.superclass
            return synchronized(models) { models.getOrPut(model) { Model(model) } }
        }
    }
}

/** Listeners of one store; each is called through a Handler on the thread that registered it. */
internal class Listeners {
    class Entry(val owner: Realm?, val target: Any, val listener: Any, val handler: Handler,
                val call: (deleted: Boolean, fields: Array<String>) -> Unit) {
        @Volatile var active = true
    }

    private val entries = ArrayList<Entry>()

    /** A thread without a Looper gets no calls, so its listener is not kept. */
    fun add(owner: Realm?, target: Any, listener: Any, call: (Boolean, Array<String>) -> Unit) {
        val looper = Looper.myLooper() ?: return
        synchronized(entries) { entries.add(Entry(owner, target, listener, Handler(looper), call)) }
    }

    fun remove(predicate: (Entry) -> Boolean) = synchronized(entries) {
        entries.removeAll { e -> predicate(e).also { if (it) e.active = false } }
    }

    fun dispatch(modified: Map<RealmObject, Array<String>>, deleted: Set<RealmObject>) {
        for (entry in synchronized(entries) { entries.toList() }) {
            val target = entry.target
            when {
                target !is RealmObject -> post(entry, false, emptyArray())
                target in deleted -> post(entry, true, emptyArray())
                else -> modified[target]?.let { post(entry, false, it) }
            }
        }
    }

    private fun post(entry: Entry, deleted: Boolean, fields: Array<String>) {
        entry.handler.post { if (entry.active) entry.call(deleted, fields) }
    }
}

/**
 * The rows of one configuration, one table per model class, in insertion order. One lock guards
 * them; a transaction holds it from start to commit, and reads wait for it.
 */
internal class RealmStore {
    private val lock = ReentrantLock()
    private val tables = LinkedHashMap<Class<*>, LinkedHashSet<RealmObject>>()
    @Volatile private var writer: Thread? = null

    /** Changes with every insert, delete, commit and rollback; results re-read the rows when it moves. */
    @Volatile var version = 0L
        private set
    val listeners = Listeners()
    /** The Realm that stored objects give as theirs. */
    val handle = Realm(this)

    private class Snapshot(val tables: Map<Class<*>, List<RealmObject>>, val values: IdentityHashMap<RealmObject, Array<Any?>>)

    fun <T> read(block: () -> T): T = lock.withLock(block)

    fun rows(cls: Class<*>): List<RealmObject> = read { tables[Model.of(cls).cls]?.toList() ?: emptyList() }

    fun modelClass(simpleName: String): Class<*>? = read { tables.keys.firstOrNull { it.simpleName == simpleName } }

    fun transaction(body: () -> Unit) {
        check(writer !== Thread.currentThread()) { "The Realm is already in a write transaction" }
        lock.withLock {
            writer = Thread.currentThread()
            val before = snapshot()
            try {
                body()
            } catch (e: Throwable) {
                restore(before)
                throw e
            } finally {
                writer = null
            }
            commit(before)
        }
    }

    private fun checkWrite() =
        check(writer === Thread.currentThread()) { "Cannot modify managed objects outside of a write transaction" }

    private fun table(cls: Class<*>) = tables.getOrPut(cls) { LinkedHashSet() }

    private fun find(model: Model, key: Any?): RealmObject? =
        tables[model.cls]?.firstOrNull { model.primaryKey!!.get(it) == key }

    /** Stores obj and the unmanaged objects it links; with update, a row with the same key takes its values. */
    fun copy(obj: RealmObject, update: Boolean, done: IdentityHashMap<RealmObject, RealmObject> = IdentityHashMap()): RealmObject {
        checkWrite()
        require(!obj.removed) { "Only valid objects can be copied to a Realm" }
        if (obj.store === this) return obj
        done[obj]?.let { return it }
        val model = Model.of(obj.javaClass)
        val row = model.primaryKey?.let { find(model, it.get(obj)) }
        require(row == null || update) { "Primary key value already exists: ${model.primaryKey!!.get(obj)}" }
        val target = row ?: model.newInstance()
        done[obj] = target
        for (field in model.fields) {
            val value = field.get(obj)
            field.set(target, if (value is RealmObject) copy(value, update, done) else value)
        }
        if (row == null) add(model, target)
        return target
    }

    fun create(cls: Class<*>, key: Any?): RealmObject {
        checkWrite()
        val model = Model.of(cls)
        val primaryKey = model.primaryKey ?: throw IllegalArgumentException("'${cls.simpleName}' has no primary key")
        require(find(model, key) == null) { "Primary key value already exists: $key" }
        return model.newInstance().also {
            primaryKey.set(it, key)
            add(model, it)
        }
    }

    private fun add(model: Model, row: RealmObject) {
        row.store = this
        table(model.cls).add(row)
        version++
    }

    /** Deletes the rows; links to them from other rows become null. */
    fun delete(rows: Collection<RealmObject>) {
        checkWrite()
        val gone = rows.filterTo(HashSet()) { it.store === this && !it.removed }
        if (gone.isEmpty()) return
        for (row in gone) {
            tables[Model.of(row.javaClass).cls]?.remove(row)
            row.removed = true
        }
        for ((cls, table) in tables) {
            val links = Model.of(cls).fields.filter { RealmObject::class.java.isAssignableFrom(it.type) }
            if (links.isEmpty()) continue
            for (row in table) for (link in links) if (link.get(row) in gone) link.set(row, null)
        }
        version++
    }

    fun deleteAll() {
        checkWrite()
        for (table in tables.values) table.forEach { it.removed = true }
        tables.clear()
        version++
    }

    private fun snapshot(): Snapshot {
        val values = IdentityHashMap<RealmObject, Array<Any?>>()
        for ((cls, table) in tables) {
            val fields = Model.of(cls).fields
            for (row in table) values[row] = Array(fields.size) { fields[it].get(row) }
        }
        return Snapshot(tables.mapValues { it.value.toList() }, values)
    }

    private fun restore(before: Snapshot) {
        for (table in tables.values) for (row in table) if (!before.values.containsKey(row)) row.removed = true
        tables.clear()
        for ((cls, rows) in before.tables) {
            val fields = Model.of(cls).fields
            tables[cls] = LinkedHashSet(rows)
            for (row in rows) {
                val values = before.values[row]!!
                fields.forEachIndexed { i, field -> field.set(row, values[i]) }
                row.removed = false
            }
        }
        version++
    }

    /** Finds what the transaction changed and, if anything, tells the listeners. */
    private fun commit(before: Snapshot) {
        val modified = IdentityHashMap<RealmObject, Array<String>>()
        val deleted = HashSet<RealmObject>()
        for ((row, values) in before.values) {
            if (row.removed) {
                deleted.add(row)
                continue
            }
            val fields = Model.of(row.javaClass).fields
            val changed = fields.filterIndexed { i, field -> field.get(row) != values[i] }
            if (changed.isNotEmpty()) modified[row] = changed.map { it.name }.toTypedArray()
        }
        val inserted = tables.values.any { table -> table.any { !before.values.containsKey(it) } }
        if (modified.isEmpty() && deleted.isEmpty() && !inserted) return
        version++
        listeners.dispatch(modified, deleted)
    }
}
