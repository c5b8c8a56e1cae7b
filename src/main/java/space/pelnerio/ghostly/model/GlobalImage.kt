package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Global Image Realm Model
 */
open class GlobalImage(
    @PrimaryKey open var src: String = "",
    open var width: Int = 0,
    open var height: Int = 0
) : RealmObject()
