/*
 * Realm model for a voice entry keyed by a unique id, holding a Long duration and a uri string set
 * by the secondary constructor.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Voice(): RealmObject() {

    @PrimaryKey var id: String = ""
    var duration: Long = 0
    var uri: String = ""

    constructor(id: String, duration: Long, uri: String): this() {
        this.id = id
        this.duration = duration
        this.uri = uri
    }
}
