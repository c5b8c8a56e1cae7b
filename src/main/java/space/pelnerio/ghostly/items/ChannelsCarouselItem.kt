/*
 * Shows a sideways-scrolling strip of channels inside one list row. createView builds and stores
 * the RecyclerView, which bind then fills. On the first bind it creates a ChannelCarouselAdapter.
 * On later binds it passes the new results to that same adapter through updateData, so the adapter
 * is kept across rebinds. Only RealmResults are handled, and their element type is cast to Channel
 * without a check.
 */
package space.pelnerio.ghostly.items

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.recyclerview.v7.recyclerView

import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.adapters.MarginItemDecoration
import space.pelnerio.ghostly.model.Channel

class ChannelsCarouselItem(private var callback: ArticleItemCallback? = null) : BaseItem {
    override val itemType: Int
        get() = BaseItem.CHANNELS_CAROUSEL

    private lateinit var contentView: RecyclerView

    override fun bind(data: Any) {
        // Any other kind of data is ignored, and the strip keeps whatever it showed before.
        if (data is RealmResults<*>) {
            if (contentView.adapter != null) {
                // Assumes the adapter already set is a ChannelCarouselAdapter; any other adapter
                // type would make this cast throw.
                with(contentView.adapter as ChannelCarouselAdapter) {
                    updateData(data as RealmResults<Channel>)
                }
            } else {
                contentView.adapter = ChannelCarouselAdapter(data as RealmResults<Channel>, callback = callback)
            }
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        return with(ui) {
            recyclerView {
                id = View.generateViewId()

                layoutManager = LinearLayoutManager(context).apply {
                    orientation = LinearLayoutManager.HORIZONTAL
                }
                leftPadding = dip(16)
                // Together with the 16dp left padding, this indents the first card while still
                // letting cards scroll through the padding area.
                clipToPadding = false
                // With no item animator, changes made through updateData show up without
                // animation.
                itemAnimator = null

                addItemDecoration(
                    MarginItemDecoration(
                        marginSize = dip(12)
                    )
                )
            }
        }.also {
            // bind reads contentView, so this view must be created before any data is bound.
            contentView = it
        }
    }
}
