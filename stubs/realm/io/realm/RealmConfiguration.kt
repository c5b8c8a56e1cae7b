// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
package io.realm

import java.io.File

/** Names one store: its file (under the app's files dir), schema version and migration. */
class RealmConfiguration private constructor(
    val realmFile: File,
    val schemaVersion: Long,
    val migration: RealmMigration?,
    val compactOnLaunch: Boolean
) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null
        private var compactOnLaunch = false

        fun name(name: String) = apply { this.name = name }
        fun compactOnLaunch() = apply { compactOnLaunch = true }
        fun schemaVersion(version: Long) = apply { schemaVersion = version }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build(): RealmConfiguration {
            val context = Realm.context ?: throw IllegalStateException("Call Realm.init(Context) first")
            return RealmConfiguration(File(context.filesDir, name), schemaVersion, migration, compactOnLaunch)
        }
    }
}
