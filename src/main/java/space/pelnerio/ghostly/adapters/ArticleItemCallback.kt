/*
 * Lets article views hand channel, profile and article open requests to their host.
 */
package space.pelnerio.ghostly.adapters

interface ArticleItemCallback {
    fun onOpenChannel (id: Int)
    fun onOpenProfile (login: String)
    fun onOpenArticle (link: String)
}
