/*
 * Holds one article as a Realm object keyed by its link, with an optional reference to its Channel
 * and counters for comments and views.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Article : RealmObject {

    /**
     * Primary key, so each link identifies at most one stored article.
     */
    @PrimaryKey
    var link: String = ""

    var channel: Channel? = null

    var title: String = ""

    var description: String = ""

    var image: String = ""

    var data: String = ""

    var commentsCount: Int = 0

    var viewsCount: Int = 0

    var date: Int = 0

    var isFeedArticle: Boolean = false

    /**
     * Realm needs this no-argument constructor to create instances when reading rows.
     */
    constructor()

    /**
     * Sets only the key; every other field keeps its default.
     */
    constructor(link: String) {
        this.link = link
    }

    constructor(link: String,
                channel: Channel?,
                title: String,
                description: String,
                image: String,
                data: String,
                commentsCount: Int,
                viewsCount: Int,
                date: Int,
                isFeedArticle: Boolean) {

        this.link = link
        this.channel = channel
        this.title = title
        this.description = description
        this.image = image
        this.data = data
        this.commentsCount = commentsCount
        this.viewsCount = viewsCount
        this.date = date
        this.isFeedArticle = isFeedArticle

    }

}
