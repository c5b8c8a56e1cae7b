/*
 * Host hooks for article page completion, channel taps and comments.
 */
package space.pelnerio.ghostly.items

interface ArticleCallback {
    val commentCallback: CommentCallback
    fun onArticleFinished()
    fun onChannelClick(id: Int)
}
