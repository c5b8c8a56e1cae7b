// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
package io.realm

import java.lang.reflect.Field

/**
 * A query over one model's rows. Conditions name fields, or link paths such as "channel.url";
 * conditions are joined by AND, and beginGroup/endGroup nest them. A link path through a null
 * link matches no condition.
 */
class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val groups = ArrayList<MutableList<(RealmObject) -> Boolean>>().apply { add(ArrayList()) }
    private var order: Comparator<RealmObject>? = null

    private object NoValue

    private fun path(fieldName: String): List<Field> {
        var model = Model.of(clazz)
        val names = fieldName.split('.')
        return names.mapIndexed { i, name ->
            model.field(name).also {
                if (i < names.size - 1) {
                    require(RealmObject::class.java.isAssignableFrom(it.type)) { "'$name' in '$fieldName' is not a link" }
                    model = Model.of(it.type)
                }
            }
        }
    }

    private fun read(path: List<Field>, row: RealmObject): Any? {
        var value: Any? = row
        for (field in path) value = field.get(value ?: return NoValue)
        return value
    }

    private fun kind(type: Class<*>) = when (type) {
        String::class.java -> "String"
        Int::class.javaPrimitiveType, Int::class.javaObjectType, Long::class.javaPrimitiveType, Long::class.javaObjectType -> "Number"
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> "Boolean"
        else -> type.simpleName
    }

    /** Adds a condition on the field's value; the value's kind must be the field's. */
    private fun condition(fieldName: String, value: Any?, test: (Any?) -> Boolean): RealmQuery<E> {
        val path = path(fieldName)
        val type = path.last().type
        if (value == null) require(!type.isPrimitive) { "Field '$fieldName' can't be null" }
        else require(kind(value.javaClass) == kind(type)) { "Field '$fieldName' is ${kind(type)}, not ${kind(value.javaClass)}" }
        groups.last().add { row -> read(path, row).let { it !== NoValue && test(it) } }
        return this
    }

    private fun number(value: Any?) = (value as Number?)?.toLong()

    fun equalTo(fieldName: String, value: String?) = condition(fieldName, value) { it == value }
    fun equalTo(fieldName: String, value: Int?) = condition(fieldName, value) { number(it) == number(value) }
    fun equalTo(fieldName: String, value: Long?) = condition(fieldName, value) { number(it) == number(value) }
    fun equalTo(fieldName: String, value: Boolean?) = condition(fieldName, value) { it == value }

    /** Matches rows whose field holds one of the values; no values match no row. */
    fun `in`(fieldName: String, values: Array<String>) = condition(fieldName, values.firstOrNull() ?: "") { it in values }
    fun `in`(fieldName: String, values: Array<Int>) =
        values.mapTo(HashSet()) { it.toLong() }.let { keys -> condition(fieldName, values.firstOrNull() ?: 0) { number(it) in keys } }

    fun lessThan(fieldName: String, value: Int) = condition(fieldName, value) { it != null && number(it)!! < value }
    fun greaterThan(fieldName: String, value: Int) = condition(fieldName, value) { it != null && number(it)!! > value }

    /** Conditions are joined by AND already. */
    fun and() = this

    fun beginGroup(): RealmQuery<E> {
        groups.add(ArrayList())
        return this
    }

    fun endGroup(): RealmQuery<E> {
        check(groups.size > 1) { "endGroup without beginGroup" }
        val group = groups.removeAt(groups.size - 1)
        groups.last().add { row -> group.all { it(row) } }
        return this
    }

    /** Sorts by a field or a link path; null values (or null links) come first in ascending order. */
    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        val path = path(fieldName)
        val ascending = compareBy<RealmObject, Comparable<Any>?>(nullsFirst()) {
            @Suppress("UNCHECKED_CAST")
            read(path, it).takeIf { value -> value !== NoValue } as Comparable<Any>?
        }
        order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
        return this
    }

    /** The matching rows now, in table order or sorted. */
    internal fun evaluator(): () -> List<E> {
        check(groups.size == 1) { "beginGroup without endGroup" }
        val conditions = groups[0].toList()
        val order = order
        return {
            val rows = realm.store.rows(clazz).filter { row -> conditions.all { it(row) } }
            @Suppress("UNCHECKED_CAST")
            (if (order != null) rows.sortedWith(order) else rows) as List<E>
        }
    }

    fun findAll(): RealmResults<E> = RealmResults(realm, evaluator())

    @Suppress("UNCHECKED_CAST")
    fun findFirst(): E? = evaluator()().firstOrNull()?.let { realm.store.view(it) as E }
}
