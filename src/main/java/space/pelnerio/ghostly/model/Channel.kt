/*
 * Describes a channel as a Realm object keyed by numeric id, which Article rows reference; url is
 * indexed for lookups.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class Channel : RealmObject {

    /**
     * No-argument constructor that Realm uses when building objects from rows.
     */
    constructor()

    /**
     * Sets only the key, leaving every other field at its default, for example members 0 and every
     * flag false.
     */
    constructor(id: Int) {
        this.id = id
    }

    @PrimaryKey
    var id: Int = 0

    /**
     * Indexed so queries filtering on url avoid a full scan, at some cost on writes.
     */
    @Index
    var url: String = ""

    var title: String = ""

    var description: String = ""

    var photo: String = ""

    var cover: String = ""

    var members: Int = 0

    var canPost: Boolean = false

    var isVerified: Boolean = false

    var isPopular: Boolean = false

    var subscription: Boolean = false

    constructor(id: Int, url: String, title: String, description: String, photo: String, cover: String, members: Int, canPost: Boolean, isVerified: Boolean, isPopular: Boolean, subscription: Boolean) {
        this.id = id
        this.url = url
        this.title = title
        this.description = description
        this.photo = photo
        this.cover = cover
        this.members = members
        this.canPost = canPost
        this.isVerified = isVerified
        this.isPopular = isPopular
        this.subscription = subscription
    }


}
