/*
 * Realm record for one image, keyed by id.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Defaults on every parameter give the no-argument constructor Realm needs.
 */
open class Photo(
        @PrimaryKey var id: String = "",
        var thumbnailUri: String = "",
        var localUri: String = "",
        var originalUri: String = "",
        var description: String = "",
        var key: String = "",
        var width: Int = 0,
        var height: Int = 0
) : RealmObject()
