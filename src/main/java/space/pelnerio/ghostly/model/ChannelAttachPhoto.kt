package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

/**
 * Channel Attach Photo Realm Model
 *
 * Post must contain only 1 image
 */
open class ChannelAttachPhoto(
    @PrimaryKey open var postId: Int = 0,
    @Index var channelId: Int = 0,
    var uri: String = "",
    var width: Int = 0,
    var height: Int = 0
) : RealmObject()
