/*
 * Builds and fills the footer row shown under an article: a dated header, an author block with the
 * channel's photo, title, member count and description, then a comments heading. createView builds
 * the view tree and stores the changing views in lateinit fields, and bind later writes an
 * Article's channel data into them, so createView must run first. The article passed to bind is
 * kept so that a tap on the author row can report that channel's id to the optional callback.
 */
package space.pelnerio.ghostly.items

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.support.UiHandlers

/**
 * The callback may be null; then taps on the author row do nothing.
 */
class ArticleFoot(private val callback: ArticleCallback? = null): BaseItem {
    override val itemType = BaseItem.ARTICLE_FOOT

    private lateinit var channelPhoto: RoundedImageView
    private lateinit var channelTitle: TextView
    private lateinit var channelMembersCount: TextView
    private lateinit var channelDescription: TextView
    private lateinit var articleDate: TextView

    /**
     * The article from the most recent bind; the click handler reads it, and it stays null until
     * the first bind of an Article.
     */
    private var item: Article? = null

    /**
     * Data that is not an Article is ignored, leaving every view and the stored item unchanged;
     * calling this before createView fails because the lateinit views are not yet assigned.
     */
    override fun bind(data: Any) {
        if (data is Article) {
            item = data
            channelTitle.text = data.channel?.title
            // The member count is both the plural selector and the format argument; with no
            // channel or no count, both fall back to 0, so the zero form is shown.
            channelMembersCount.text = channelTitle.context.resources.getQuantityString(R.plurals.members, data.channel?.members ?: 0, data.channel?.members ?: 0)
            Photos.loader(channelPhoto, data.channel?.photo)

            // Null and empty descriptions both collapse the view, so no blank padded gap remains
            // under the author row.
            if (data.channel?.description.isNullOrEmpty()) {
                channelDescription.visibility = View.GONE
            } else {
                channelDescription.visibility = View.VISIBLE
                channelDescription.text = data.channel?.description
            }

            articleDate.text = UiHandlers.getFullDate(data.date)
        }
    }

    /**
     * Stacks header rows divided by one-pixel delimiter lines; only the date, the channel views
     * and the description are kept for bind, and the author and comments labels stay fixed.
     */
    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        // One medium typeface object is shared by every bold-looking label below.
        val mediumFont = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        linearLayout {
            orientation = LinearLayout.VERTICAL

            view {
                backgroundColorResource = R.color.colorDelimiter
            }.lparams(matchParent, 1)

            articleDate = textView {
                textColorResource = R.color.colorBlack60
                textSize = 13f
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(16)
                bottomMargin = dip(16)
                leftMargin = dip(20)
            }

            view {
                backgroundColorResource = R.color.colorDelimiter
            }.lparams(matchParent, 1)

            textView {
                textResource = R.string.author
                textColorResource = R.color.colorBlack
                textSize = 14f
                typeface = mediumFont
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(16)
                leftMargin = dip(20)
            }

            relativeLayout {
                // RelativeLayout rules such as rightOf refer to children by id, so the photo and
                // the text column need generated ids.
                id = View.generateViewId()

                setPadding(dip(20), dip(12), dip(20), dip(12))

                channelPhoto = ankoView({ RoundedImageView(it) }, theme = 0) {
                    id = View.generateViewId()
                    // A 36dp radius on a 48dp square exceeds half its side, so the photo is drawn
                    // fully round.
                    cornerRadius = dip(36).toFloat()
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(dip(48), dip(48))

                linearLayout {
                    id = View.generateViewId()
                    orientation = LinearLayout.VERTICAL

                    channelTitle = textView {
                        id = View.generateViewId()
                        typeface = mediumFont
                        textSize = 14f
                        maxLines = 1
                        textColorResource = R.color.colorBlack
                    }.lparams(matchParent, wrapContent)

                    channelMembersCount = textView {
                        id = View.generateViewId()
                        typeface = mediumFont
                        textSize = 13f
                        textColorResource = R.color.colorBlack50
                    }
                }.lparams(matchParent, wrapContent) {
                    // The text column fills the space from the photo's right edge to the parent's
                    // right edge and is centred against the 48dp photo.
                    rightOf(channelPhoto)
                    alignParentRight()
                    centerVertically()
                    leftMargin = dip(16)
                }

                // The whole author row is the tap target; with no bound article, no channel or no
                // callback, the tap is dropped.
                onClick {
                    item?.channel?.let {
                        callback?.onChannelClick(it.id)
                    }
                }
            }.lparams(matchParent, wrapContent)

            channelDescription = textView {
                id = View.generateViewId()

                // Top padding is zero so the description sits right under the author row, which
                // already has 12dp bottom padding.
                setPadding(dip(20), dip(0), dip(20), dip(12))
                textSize = 13f
                textColorResource = R.color.colorBlack80
            }.lparams(matchParent, wrapContent)

            view {
                backgroundColorResource = R.color.colorDelimiter
            }.lparams(matchParent, 1)

            textView {
                textResource = R.string.comments
                textColorResource = R.color.colorBlack
                textSize = 14f
                typeface = mediumFont
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(16)
                leftMargin = dip(20)
                bottomMargin = dip(16)
            }
        }
    }
}
