/*
 * Callback that receives a link string when an article should be opened.
 */
package space.pelnerio.ghostly.items

interface NotificationCallback {
    fun onOpenArticle(link: String)
}
