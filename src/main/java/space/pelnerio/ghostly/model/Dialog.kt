package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Dialogs Realm Model
 */
open class Dialog(
    @PrimaryKey open var id: String = "",
    open var data: Profile? = null,
    open var lastMessage: Message? = null,
    open var marked: Boolean? = false
) : RealmObject()
