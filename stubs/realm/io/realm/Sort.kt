// Stand-in for Realm: an in-memory object store written from the app's call sites (stubs/realm).
package io.realm

enum class Sort { ASCENDING, DESCENDING }
