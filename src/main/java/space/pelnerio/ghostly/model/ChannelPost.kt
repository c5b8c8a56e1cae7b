package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Channel Post Realm Model
 */
open class ChannelPost(
    @PrimaryKey open var id: Int = 0,
    open var channel: Channel? = null,
    open var text: String? = null,
    open var photo: ChannelAttachPhoto? = null,
    open var date: Int = 0,
    open var isFeedPost: Boolean = false,
    open var comments: Int = 0
) : RealmObject()
