// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
// The store behind every Realm instance of one configuration: its rows, transactions and listeners.
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A model class seen by reflection: its persisted fields and its primary key. */
internal class Model private constructor(val cls: Class<*>) {
    val fields: List<Field> = cls.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
    val primaryKey: Field? = fields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    val links: List<Field> = fields.filter { RealmObject::class.java.isAssignableFrom(it.type) }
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
            val row = (target as? RealmObject)?.let { it.row ?: it }
            when {
                row == null -> post(entry, false, emptyArray())
                row in deleted -> post(entry, true, emptyArray())
                else -> modified[row]?.let { post(entry, false, it) }
            }
        }
    }

    private fun post(entry: Entry, deleted: Boolean, fields: Array<String>) {
        entry.handler.post { if (entry.active) entry.call(deleted, fields) }
    }
}

/**
 * The rows of one configuration, one table per model class, in insertion order, kept in [file]:
 * read when the store is made, written after each commit that changes it. One lock guards them;
 * a transaction holds it from start to commit, and reads wait for it.
 */
internal class RealmStore(private val file: File) {
    private val lock = ReentrantLock()
    private val tables = LinkedHashMap<Class<*>, LinkedHashSet<RealmObject>>()
    /** The objects findFirst handed out, each with its row's values as it was last shown them. */
    private val views = WeakHashMap<RealmObject, Array<Any?>>()
    @Volatile private var writer: Thread? = null

    /** Changes with every insert, delete, commit and rollback; results re-read the rows when it moves. */
    @Volatile var version = 0L
        private set
    val listeners = Listeners()
    /** The Realm that stored objects give as theirs. */
    val handle = Realm(this)

    init {
        if (file.length() > 0) load()
    }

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
                writeViews()
                storeLinked()
            } catch (e: Throwable) {
                restore(before)
                showRows()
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

    /** The row as an object of the caller's own; in a transaction, the row itself. */
    fun view(row: RealmObject): RealmObject = read {
        if (writer === Thread.currentThread()) return@read row
        Model.of(row.javaClass).newInstance().also { view ->
            view.store = this
            view.row = row
            views[view] = show(view)
        }
    }

    /** Sets the handed-out object's fields to its row's values, and returns them. */
    private fun show(view: RealmObject): Array<Any?> {
        val fields = Model.of(view.javaClass).fields
        return Array(fields.size) { fields[it].get(view.row) }.also { values ->
            fields.forEachIndexed { i, field -> field.set(view, values[i]) }
        }
    }

    /** What was set on a handed-out object since it was last shown its row goes to the row. */
    private fun writeViews() {
        for ((view, shown) in views) {
            val row = view.row!!
            if (row.removed) continue
            Model.of(row.javaClass).fields.forEachIndexed { i, field ->
                val value = field.get(view)
                if (value != shown[i]) field.set(row, (value as? RealmObject)?.row ?: value)
            }
        }
    }

    /** Every handed-out object shows its row as it is now. */
    private fun showRows() {
        for (entry in views.entries) {
            entry.setValue(show(entry.key))
            entry.key.removed = entry.key.row!!.removed
        }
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
        val gone = rows.map { it.row ?: it }.filterTo(HashSet()) { it.store === this && !it.removed }
        if (gone.isEmpty()) return
        for (row in gone) {
            tables[Model.of(row.javaClass).cls]?.remove(row)
            row.removed = true
        }
        for ((cls, table) in tables) {
            val links = Model.of(cls).links
            for (row in table) for (link in links) if (link.get(row) in gone) link.set(row, null)
        }
        version++
    }

    /** An unmanaged object set on a stored row's link is stored with it, as a managed object's setter does. */
    private fun storeLinked() {
        for (cls in tables.keys.toList()) {
            val links = Model.of(cls).links
            if (links.isEmpty()) continue
            for (row in tables[cls]!!.toList()) for (link in links) {
                val value = link.get(row) as RealmObject? ?: continue
                if (value.row != null) link.set(row, value.row)
                else if (value.store !== this && !value.removed) link.set(row, copy(value, true))
            }
        }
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
        showRows()
        save()
        listeners.dispatch(modified, deleted)
    }

    /** Writes every table (its class and field names, its row count, then each row's values) to a new file that then
     *  takes the store file's place, so that a reader never finds it half written. */
    private fun save() {
        val index = IdentityHashMap<RealmObject, Int>()
        for (table in tables.values) table.forEachIndexed { i, row -> index[row] = i }
        val next = File(file.path + ".next")
        DataOutputStream(next.outputStream().buffered()).use { out ->
            out.writeInt(tables.size)
            for ((cls, table) in tables) {
                val fields = Model.of(cls).fields
                out.writeUTF(cls.name)
                out.writeInt(fields.size)
                fields.forEach { out.writeUTF(it.name) }
                out.writeInt(table.size)
                for (row in table) for (field in fields) when (val value = field.get(row)) {
                    null -> out.writeByte('N'.code)
                    is String -> value.toByteArray().let { out.writeByte('S'.code); out.writeInt(it.size); out.write(it) }
                    is Int -> { out.writeByte('I'.code); out.writeInt(value) }
                    is Long -> { out.writeByte('J'.code); out.writeLong(value) }
                    is Boolean -> { out.writeByte('Z'.code); out.writeBoolean(value) }
                    is RealmObject -> { out.writeByte('L'.code); out.writeUTF(Model.of(value.javaClass).cls.name); out.writeInt(index[value]!!) }
                    else -> throw IllegalStateException("Field '${field.name}' holds a ${value.javaClass}")
                }
            }
        }
        check(next.renameTo(file)) { "Could not write $file" }
    }

    /** Reads the tables that [save] wrote; links are set once every table is read. */
    private fun load() = DataInputStream(file.inputStream().buffered()).use { input ->
        val links = ArrayList<(Map<Class<*>, List<RealmObject>>) -> Unit>()
        repeat(input.readInt()) {
            val model = Model.of(Class.forName(input.readUTF(), true, javaClass.classLoader))
            val fields = List(input.readInt()) { model.field(input.readUTF()) }
            repeat(input.readInt()) {
                val row = model.newInstance()
                for (field in fields) when (input.readByte().toInt().toChar()) {
                    'N' -> field.set(row, null)
                    'S' -> field.set(row, String(ByteArray(input.readInt()).also { input.readFully(it) }))
                    'I' -> field.set(row, input.readInt())
                    'J' -> field.set(row, input.readLong())
                    'Z' -> field.set(row, input.readBoolean())
                    else -> {
                        val target = Class.forName(input.readUTF(), true, javaClass.classLoader)
                        val at = input.readInt()
                        links += { rows -> field.set(row, rows[target]!![at]) }
                    }
                }
                add(model, row)
            }
        }
        val rows = tables.mapValues { it.value.toList() }
        links.forEach { it(rows) }
    }
}
