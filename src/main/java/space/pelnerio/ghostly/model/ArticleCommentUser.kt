/*
 * Plain data class, not a Realm object, describing a comment's author.
 */
package space.pelnerio.ghostly.model

data class ArticleCommentUser(
        var login: String,
        var name: String,
        var photo: String
)
