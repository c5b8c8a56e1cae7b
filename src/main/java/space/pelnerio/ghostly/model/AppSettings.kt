/*
 * Persists one named setting as a Realm row whose unique primary key maps to a nullable string
 * value.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AppSettings : RealmObject {

    @PrimaryKey
    var key: String = ""

    var value: String? = null

    constructor()

    constructor(key: String, value: String?) {
        this.key = key
        this.value = value
    }

}
