/*
 * Shows a list of mixed BaseItemData rows in a RecyclerView, where each row's type picks the
 * BaseItem that builds its view holder. onCreateViewHolder maps the type to an item class, and
 * onBindViewHolder passes the row's data to the holder, which passes it on to that item. addItem,
 * clearData and updateData change the list and then send the matching change notification, so the
 * list and the notifications must always change together.
 */
package space.pelnerio.ghostly.items

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmObject

import space.pelnerio.ghostly.adapters.ArticleItemCallback

/**
 * itemCallback is untyped, so one adapter class can serve every row kind. Each branch checks for
 * the interface its item accepts and otherwise uses the no-callback constructor, so a callback of
 * the wrong type is ignored without any error.
 */
class BaseItemAdapter(var items: ArrayList<BaseItemData>,
                      private val itemCallback: Any? = null) : RecyclerView.Adapter<BaseItemHolder>() {

    /**
     * The new row is always the last one, so its position is size - 1. For example, a list of 3
     * becomes 4 and notifyItemInserted(3) is sent.
     */
    fun addItem(item: BaseItemData){
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    /**
     * Every position disappears at once, so a full refresh is sent instead of per-item removals.
     */
    fun clearData(){
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * type doubles as the view type, so it must be one of the values handled in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Rows are looked up by index, so the items list must not change without a notification, or
     * position may go past its end.
     */
    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        val data = items[position]
        if (data.data is RealmObject){
            // A Realm object that is deleted, or whose Realm is closed, is no longer valid and
            // must not be read. The holder is left showing whatever it last bound.
            if (!data.data.isValid){
                return
            }
        }
        holder.bind(items[position].data)
    }

    // viewType is the type of BaseItemData
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        // Any viewType not listed here throws, so every BaseItemData.type added to items must be
        // one of these BaseItem constants.
        return when(viewType){
            BaseItem.CHANNEL_HEADER_ITEM -> ChannelHeaderItem().createViewHolder(parent)
            BaseItem.CHANNEL_ARTICLE_ITEM -> {
                if (itemCallback is ArticleItemCallback){
                    ArticleItem(itemCallback).createViewHolder(parent)
                } else {
                    ArticleItem().createViewHolder(parent)
                }
            }
            BaseItem.ARTICLE_HEAD -> {
                if (itemCallback is ArticleCallback){
                    ArticleHead(itemCallback).createViewHolder(parent)
                } else {
                    ArticleHead().createViewHolder(parent)
                }
            }
            BaseItem.ARTICLE_BODY -> {
                if (itemCallback is ArticleCallback){
                    ArticleBody(itemCallback).createViewHolder(parent)
                } else {
                    ArticleBody().createViewHolder(parent)
                }
            }
            BaseItem.ARTICLE_FOOT -> {
                if (itemCallback is ArticleCallback){
                    ArticleFoot(itemCallback).createViewHolder(parent)
                } else {
                    ArticleFoot().createViewHolder(parent)
                }
            }
            BaseItem.ARTICLE_COMMENT -> {
                if (itemCallback is ArticleCallback){
                    // Comment rows get the nested commentCallback, not the ArticleCallback itself.
                    ArticleComment(itemCallback.commentCallback).createViewHolder(parent)
                } else {
                    ArticleComment().createViewHolder(parent)
                }
            }
            BaseItem.NOTIFICATION_ITEM -> {
                if (itemCallback is NotificationCallback){
                    NotificationItem(itemCallback).createViewHolder(parent)
                }else {
                    NotificationItem().createViewHolder(parent)
                }
            }
            // These rows never take a callback, whatever itemCallback is.
            BaseItem.PERSONAL_FINGERPRINT_ITEM -> FingerprintItem().createViewHolder(parent)
            BaseItem.SECURITY_SETTING_ITEM -> SecuritySettingItem().createViewHolder(parent)
            BaseItem.SESSION_ITEM -> SessionItem().createViewHolder(parent)
            BaseItem.CURRENT_SESSION_ITEM -> {
                if (itemCallback is SessionItemsCallback){
                    CurrentSessionItem(itemCallback).createViewHolder(parent)
                }else {
                    CurrentSessionItem().createViewHolder(parent)
                }
            }
            BaseItem.ARTICLE_PART_TEXT -> ArticlePartText().createViewHolder(parent)
            BaseItem.ARTICLE_PART_IMAGE -> ArticlePartImage().createViewHolder(parent)
            BaseItem.ARTICLE_PART_GALLERY -> ArticlePartGallery().createViewHolder(parent)
            BaseItem.CHANNELS_CAROUSEL -> {
                if (itemCallback is ArticleItemCallback){
                    ChannelsCarouselItem(itemCallback).createViewHolder(parent)
                } else {
                    ChannelsCarouselItem().createViewHolder(parent)
                }
            }
            BaseItem.HEADER_ITEM -> HeaderItem().createViewHolder(parent)
            BaseItem.CHANNEL_ITEM -> {
                if (itemCallback is ArticleItemCallback){
                    ChannelItem(itemCallback).createViewHolder(parent)
                }else {
                    ChannelItem().createViewHolder(parent)
                }
            }
            BaseItem.PROFILE_ITEM -> {
                if (itemCallback is ArticleItemCallback){
                    ProfileItem(itemCallback).createViewHolder(parent)
                } else {
                    ProfileItem().createViewHolder(parent)
                }
            }
            else -> throw Exception("Unsupported item")
        }
    }

    /**
     * Swaps in the new list and redraws every row, with no diffing and no animations.
     */
    fun updateData(items: ArrayList<BaseItemData>) {
        this.items = items
        notifyDataSetChanged()
    }
}
