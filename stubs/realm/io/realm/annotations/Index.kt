// Stand-in for Realm: an in-memory object store written from the app's call sites (stubs/realm).
package io.realm.annotations

/** Marks a queried field. The in-memory store scans its rows, so this only documents the model. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Index
