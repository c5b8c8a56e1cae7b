// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
// The migration types. A new store starts at its configured schema version, so no
// migration runs against it; a schema built here records its steps.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long)
}

/** The store seen by class names, as a migration sees it. */
class DynamicRealm internal constructor(private val store: RealmStore) {
    val schema = RealmSchema()

    @Suppress("UNCHECKED_CAST")
    fun where(className: String): RealmQuery<RealmObject> =
        RealmQuery(store.handle, (store.modelClass(className) ?: RealmObject::class.java) as Class<RealmObject>)

    fun deleteAll() = store.deleteAll()
}

class RealmSchema internal constructor() {
    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun get(className: String): RealmObjectSchema? = classes[className]

    fun create(className: String): RealmObjectSchema = RealmObjectSchema(className).also { classes[className] = it }
}

class RealmObjectSchema internal constructor(val className: String) {
    val fields = LinkedHashMap<String, Class<*>>()
    val links = LinkedHashMap<String, RealmObjectSchema>()
    val required = LinkedHashSet<String>()
    val indexes = LinkedHashSet<String>()
    var primaryKey: String? = null
        private set

    fun addField(fieldName: String, fieldType: Class<*>) = apply { fields[fieldName] = fieldType }
    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) = apply { links[fieldName] = objectSchema }
    fun addPrimaryKey(fieldName: String) = apply { primaryKey = fieldName; indexes.add(fieldName) }
    fun addIndex(fieldName: String) = apply { indexes.add(fieldName) }
    fun setRequired(fieldName: String, isRequired: Boolean) = apply {
        if (isRequired) required.add(fieldName) else required.remove(fieldName)
    }
}
