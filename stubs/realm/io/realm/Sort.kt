// Stand-in for Realm: an object store, kept in its configuration's file, written from the app's call sites (stubs/realm).
package io.realm

enum class Sort { ASCENDING, DESCENDING }
