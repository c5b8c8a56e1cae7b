/*
 * Callback shape: a success flag plus an optional, untyped result payload.
 */
package space.pelnerio.api

interface ResolveCallback {
    fun onTargetResolved(resolved: Boolean, data: Any? = null)
}
