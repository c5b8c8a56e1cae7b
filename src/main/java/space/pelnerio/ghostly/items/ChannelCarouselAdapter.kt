/*
 * Shows Realm channel results as carousel cards. Each holder owns its own ChannelCarouselUI, and
 * binding stores the channel and callback on that UI before filling the card view.
 */
package space.pelnerio.ghostly.items

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import org.jetbrains.anko.AnkoContext

import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.support.RealmRecyclerViewAdapter

class ChannelCarouselAdapter(items: RealmResults<Channel>,
                             val callback: ArticleItemCallback? = null) : RealmRecyclerViewAdapter<Channel, ChannelCarouselAdapter.ViewHolder>(items, true){

    /**
     * If the data is null or has no entry at this position, nothing is bound and the holder keeps
     * its old content.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        data?.get(position)?.let {
            holder.bind(it, callback)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val ui = ChannelCarouselUI()
        return ViewHolder(ui, ui.createView(AnkoContext.create(parent.context, parent)))
    }


    /**
     * Stores the channel and callback on the UI, because its click handler reads them only when
     * tapped. A recycled card therefore opens the channel it was last bound to.
     */
    class ViewHolder(private var item: ChannelCarouselUI,
                     view: View): RecyclerView.ViewHolder(view){
        fun bind(channel: Channel, callback: ArticleItemCallback? = null){
            item.currentItem = channel
            item.callback = callback
            item.cardView.setChannel(channel)
        }
    }
}
