/*
 * Builds and fills a header row that shows a channel's rounded photo next to its one-line title.
 * createView must run before bind, because bind writes into the lateinit views that createView
 * creates. bind keeps the Channel, so a tap on either the photo or the title reports that
 * channel's id to the optional callback.
 */
package space.pelnerio.ghostly.items

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.space
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.support.Photos

class ArticleHead(private val callback: ArticleCallback? = null) : BaseItem {

    private lateinit var channelPhoto: RoundedImageView
    private lateinit var channelTitle: TextView

    /**
     * Last bound channel. It stays null until bind receives a Channel, and while it is null a tap
     * does nothing.
     */
    private var item: Channel? = null

    override val itemType: Int get() = BaseItem.ARTICLE_HEAD

    override fun bind(data: Any) {
        // Any other data type is ignored, which leaves the previous channel and its views as they
        // were.
        if (data is Channel) {
            this.item = data
            Photos.loader(channelPhoto, data.photo)
            channelTitle.text = data.title
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        val titleFont = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        linearLayout {

            id = View.generateViewId()

            orientation = LinearLayout.HORIZONTAL
            setPadding(dip(20), dip(20), dip(20), 0)

            channelPhoto = ankoView({ RoundedImageView(it) }, 0) {
                id = View.generateViewId()

                cornerRadius = dip(14).toFloat()
                scaleType = ImageView.ScaleType.CENTER_CROP

                // Sends photo taps through the title's listener, so both views share one click
                // path.
                setOnClickListener { channelTitle.callOnClick() }

            }.lparams(dip(28), dip(28))
            space().lparams(dip(10), wrapContent)

            channelTitle = textView {
                id = View.generateViewId()

                typeface = titleFont
                textSize = 14f
                textColorResource = R.color.colorBlack90

                maxLines = 1

                setOnClickListener {
                    // Copied into a local so that the null check and the callback use the same
                    // value.
                    val ch = item
                    if (ch != null) {
                        callback?.onChannelClick(ch.id)
                    }
                }
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER_VERTICAL
            }

        }
    }
}
