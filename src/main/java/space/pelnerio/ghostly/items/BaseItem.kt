/*
 * Defines the contract for list items. Each item creates its own view, binds data to it and
 * reports an integer type. createViewHolder builds the view through an AnkoContext tied to the
 * parent's context and wraps it in a BaseItemHolder together with the item. The companion
 * constants are the distinct type values (1 to 19) that implementations return as itemType.
 */
package space.pelnerio.ghostly.items

import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.AnkoContext

interface BaseItem {
    fun bind(data: Any)
    fun createView(ui: AnkoContext<ViewGroup>): View
    val itemType: Int

    /**
     * Calls createView once per holder, so any view references an item stores are set before bind
     * is called through that holder.
     */
    fun createViewHolder(parent: ViewGroup): BaseItemHolder {
        return BaseItemHolder(this, createView(AnkoContext.create(parent.context, parent)))
    }

    companion object {
        const val CHANNEL_HEADER_ITEM = 1
        const val CHANNEL_ARTICLE_ITEM = 2
        const val ARTICLE_HEAD = 3
        const val ARTICLE_BODY = 4
        const val ARTICLE_FOOT = 5
        const val ARTICLE_COMMENT = 6
        const val NOTIFICATION_ITEM = 7
        const val PERSONAL_FINGERPRINT_ITEM = 8
        const val SECURITY_SETTING_ITEM = 9
        const val SESSION_ITEM = 10
        const val CURRENT_SESSION_ITEM = 11
        const val ARTICLE_PART_TEXT = 12
        const val ARTICLE_PART_IMAGE = 13
        const val ARTICLE_PART_GALLERY = 14
        const val CHANNELS_CAROUSEL = 15
        const val HEADER_ITEM = 16
        const val CHANNEL_ITEM = 17
        const val PROFILE_ITEM = 18
        const val CREATE_GROUP_HEADER = 19
    }

}
