/*
 * Stores a file record in Realm, keyed by string id, with an indexed integer type taken from the
 * companion constants.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

/**
 * File Realm Model
 */
open class Document(
    @PrimaryKey var id: String = "",
    @Index var type: Int = UNDEFINED,
    var key: String = "",
    var name: String = "",
    var originalUri: String = "",
    var localUri: String = "",
    var expire: Int = 0,
    var size: Long = 0
) : RealmObject() {

    companion object {
        /**
         * Values start at 1, so a stored type of 0 matches none of these constants.
         */
        const val UNDEFINED = 1
        const val IMAGE = 2
        const val VIDEO = 3
        const val AUDIO = 4
        const val STICKER = 5
    }
}
