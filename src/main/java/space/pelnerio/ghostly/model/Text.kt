/*
 * Realm model that holds one text string per unique id, shaped the same way as Technical.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Text(): RealmObject() {

    @PrimaryKey var id: String = ""
    var text: String = ""

    constructor(id: String, text: String): this() {
        this.id = id
        this.text = text
    }
}
