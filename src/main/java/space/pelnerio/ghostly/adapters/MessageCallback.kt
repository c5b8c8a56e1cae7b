/*
 * Receives actions from message rows; all but onLinkClicked take a possibly null id.
 */
package space.pelnerio.ghostly.adapters

interface MessageCallback {
    fun onProfileClicked(id: String?)
    fun onLinkClicked(link: String)
    fun onReplyClicked(id: String?, timestamp: Int?)
    fun onSessionsClicked(id: String?)
    fun onMenuRequested(id: String?)
}
