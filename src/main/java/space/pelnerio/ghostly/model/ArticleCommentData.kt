/*
 * Plain comment value, not a Realm object; user and replyName may be null, and deep defaults to 0.
 */
package space.pelnerio.ghostly.model

data class ArticleCommentData(
        var id: Int,
        var user: ArticleCommentUser? = null,
        var message: String,
        var date: Int,
        var reply: Int,
        var replyName: String? = null,
        var deep: Int = 0,
        var canDelete: Boolean
)
