/*
 * Realm model that stores one card per url, with an optional title, description and host, an
 * optional linked GlobalImage and an Int created value.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SiteCard(): RealmObject() {

    /**
     * As the primary key, url allows only one row for each distinct value.
     */
    @PrimaryKey
    open var url = ""

    open var title: String? = null
    open var description: String? = null
    open var host: String? = null

    open var image: GlobalImage? = null

    open var created: Int = 0

    constructor(url: String, title: String?, description: String?, host: String?, image: GlobalImage?, created: Int): this() {
        this.url = url
        this.title = title
        this.description = description
        this.host = host
        this.image = image
        this.created = created
    }
}
