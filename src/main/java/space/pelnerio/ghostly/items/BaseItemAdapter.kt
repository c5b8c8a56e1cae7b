package space.pelnerio.ghostly.items

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmObject

import space.pelnerio.ghostly.adapters.ArticleItemCallback

/**
 * One adapter serves many screens, so itemCallback is typed Any. Each view type checks for the
 * callback interface it needs and falls back to an item without a callback.
 */
class BaseItemAdapter(var items: ArrayList<BaseItemData>,
                      private val itemCallback: Any? = null) : RecyclerView.Adapter<BaseItemHolder>() {

    /**
     * Only the new last position is notified, so existing rows keep their holders.
     */
    fun addItem(item: BaseItemData){
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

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

    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        val data = items[position]
        // A deleted Realm object, or one whose Realm is closed, is invalid. Binding is skipped and
        // the holder is left as it was.
        if (data.data is RealmObject){
            if (!data.data.isValid){
                return
            }
        }
        holder.bind(items[position].data)
    }

    // viewType is the type of BaseItemData
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        return when(viewType){
            1 -> ChannelHeaderItem().createViewHolder(parent)
            2 -> {
                if (itemCallback is ArticleItemCallback){
                    ArticleItem(itemCallback).createViewHolder(parent)
                } else {
                    ArticleItem().createViewHolder(parent)
                }
            }
            3 -> {
                if (itemCallback is ArticleCallback){
                    ArticleHead(itemCallback).createViewHolder(parent)
                } else {
                    ArticleHead().createViewHolder(parent)
                }
            }
            4 -> {
                if (itemCallback is ArticleCallback){
                    ArticleBody(itemCallback).createViewHolder(parent)
                } else {
                    ArticleBody().createViewHolder(parent)
                }
            }
            5 -> {
                if (itemCallback is ArticleCallback){
                    ArticleFoot(itemCallback).createViewHolder(parent)
                } else {
                    ArticleFoot().createViewHolder(parent)
                }
            }
            6 -> {
                if (itemCallback is ArticleCallback){
                    // Comments get the nested commentCallback, not the ArticleCallback itself.
                    ArticleComment(itemCallback.commentCallback).createViewHolder(parent)
                } else {
                    ArticleComment().createViewHolder(parent)
                }
            }
            7 -> {
                if (itemCallback is NotificationCallback){
                    NotificationItem(itemCallback).createViewHolder(parent)
                }else {
                    NotificationItem().createViewHolder(parent)
                }
            }
            8 -> FingerprintItem().createViewHolder(parent)
            9 -> SecuritySettingItem().createViewHolder(parent)
            10 -> SessionItem().createViewHolder(parent)
            11 -> {
                if (itemCallback is SessionItemsCallback){
                    CurrentSessionItem(itemCallback).createViewHolder(parent)
                }else {
                    CurrentSessionItem().createViewHolder(parent)
                }
            }
            12 -> ArticlePartText().createViewHolder(parent)
            13 -> ArticlePartImage().createViewHolder(parent)
            14 -> ArticlePartGallery().createViewHolder(parent)
            15 -> {
                if (itemCallback is ArticleItemCallback){
                    ChannelsCarouselItem(itemCallback).createViewHolder(parent)
                } else {
                    ChannelsCarouselItem().createViewHolder(parent)
                }
            }
            16 -> HeaderItem().createViewHolder(parent)
            17 -> {
                if (itemCallback is ArticleItemCallback){
                    ChannelItem(itemCallback).createViewHolder(parent)
                }else {
                    ChannelItem().createViewHolder(parent)
                }
            }
            18 -> {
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
     * The list passed in is kept as the backing list. notifyDataSetChanged rebinds every row
     * without item animations.
     */
    fun updateData(items: ArrayList<BaseItemData>) {
        this.items = items
        notifyDataSetChanged()
    }
}
