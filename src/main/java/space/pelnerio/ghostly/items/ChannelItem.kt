/*
 * Builds and fills a list row for one channel: a round photo on the left, a one-line title and a
 * 1px divider along the bottom. createView must run first, because bind writes into the lateinit
 * views that createView stores. bind then keeps the current Channel, so the row's click handler
 * can pass that channel's id to the optional callback. bind ignores any data that is not a
 * Channel, and the row keeps its previous contents.
 */
package space.pelnerio.ghostly.items

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view

import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.UiComponents

class ChannelItem(val callback: ArticleItemCallback? = null) : BaseItem {
    override val itemType: Int
        get() = BaseItem.CHANNEL_ITEM

    private lateinit var itemPhoto: RoundedImageView
    private lateinit var itemTitle: TextView

    /**
     * Stays null until bind receives a Channel, so taps on the row before then do nothing.
     */
    private var currentItem: Channel? = null

    /**
     * Calling this before createView throws, because itemPhoto and itemTitle are lateinit and are
     * only assigned there.
     */
    override fun bind(data: Any) {
        if (data is Channel) {
            currentItem = data
            Photos.loader(itemPhoto, data.photo)
            itemTitle.text = data.title
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        return with(ui) {
            frameLayout {
                horizontalPadding = dip(16)

                ankoView({ RoundedImageView(it) }, theme = 0) {
                    id = View.generateViewId()

                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // This is half of the 42dp side set in lparams below, so the square image is
                    // drawn as a circle.
                    cornerRadius = dip(21).toFloat()
                }.lparams(dip(42), dip(42)) {
                    gravity = Gravity.CENTER_VERTICAL
                    verticalMargin = dip(8)
                }.apply {
                    itemPhoto = this
                }

                textView {
                    id = View.generateViewId()

                    textSize = 16f
                    typeface = UiComponents.mediumTypeface
                    textColor = UiComponents.colorBlack
                    maxLines = 1
                }.lparams(matchParent) {
                    gravity = Gravity.CENTER_VERTICAL
                    verticalMargin = dip(8)
                    // 58dp is the 42dp photo plus a 16dp gap, so the title starts just to the
                    // right of the image.
                    leftMargin = dip(58)
                }.apply {
                    itemTitle = this
                }

                view {
                    id = View.generateViewId()

                    backgroundColor = UiComponents.colorDelimiter
                }.lparams(matchParent, 1) {
                    gravity = Gravity.BOTTOM
                    // Uses the same 58dp inset as the title, so the divider runs under the text
                    // but not under the photo.
                    leftMargin = dip(58)
                }
                
                UiComponents.makeClickable(this@frameLayout, false)

                onClick {
                    // The channel is read when the row is tapped, not when it is created, so a
                    // rebound row reports the channel it shows now. Nothing happens if no callback
                    // was given.
                    currentItem?.let { callback?.onOpenChannel(it.id) }
                }
            }
        }
    }
}
