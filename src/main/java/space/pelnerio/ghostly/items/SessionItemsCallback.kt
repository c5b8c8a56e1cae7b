/*
 * Receives a request to delete sessions through onDeleteSessions.
 */
package space.pelnerio.ghostly.items

interface SessionItemsCallback {
    fun onDeleteSessions()
}
