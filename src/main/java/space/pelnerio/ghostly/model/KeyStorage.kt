package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.Index

/**
 * Keys Realm Model
 */
open class KeyStorage(
    @Index open var id: String = "",
    open var publicKey: String = "",
    open var secretKey: String = "",
    open var created: Int = 0
) : RealmObject()
