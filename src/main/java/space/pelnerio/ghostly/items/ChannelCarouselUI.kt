/*
 * Builds one ChannelCardView. A tap on it opens whichever channel is bound at that moment, by
 * reading currentItem and callback when the tap happens.
 */
package space.pelnerio.ghostly.items

import android.view.View
import android.view.ViewGroup

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk27.coroutines.onClick

import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.view.ChannelCardView

class ChannelCarouselUI : AnkoComponent<ViewGroup>{

    var currentItem: Channel? = null
    var callback: ArticleItemCallback? = null

    /**
     * Set only inside createView. ViewHolder.bind uses it, so createView must run before any bind.
     */
    lateinit var cardView: ChannelCardView

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        cardView = with(ui){
            ankoView({ ChannelCardView(it) }, 0) {
                onClick {
                    // If no channel is bound or no callback is set, a tap does nothing.
                    this@ChannelCarouselUI.currentItem?.let {
                        this@ChannelCarouselUI.callback?.onOpenChannel(it.id)
                    }
                }
            }
        }

        return cardView
    }

}
