/*
 * Receives comment actions: opening a profile, deleting a comment, and replying to one.
 */
package space.pelnerio.ghostly.items

interface CommentCallback {
    fun onProfileClick(login: String)
    fun onCommentDelete(id: Int)
    fun onCommentReply(login: String, id: Int)
}
