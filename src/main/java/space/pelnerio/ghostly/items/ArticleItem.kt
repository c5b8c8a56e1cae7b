/*
 * Builds and fills a card view showing one article in a list. createView reads the display width
 * and builds the Anko view tree, storing each child it will later fill in a lateinit field. bind
 * then writes an Article's channel, texts, image and counters into those fields. Clicks on the
 * card, the channel photo or the channel title read the stored item at click time and pass its
 * link or channel id to the optional callback. createView must run before bind, because bind
 * writes to the lateinit views and sizes the photo from maxWidth.
 */
package space.pelnerio.ghostly.items

import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.windowManager
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.RoundedCardView

/**
 * The callback may be null, in which case every click handler still runs its checks but forwards
 * nothing.
 */
class ArticleItem(private val callback: ArticleItemCallback? = null): BaseItem {

    override val itemType = BaseItem.CHANNEL_ARTICLE_ITEM
    /**
     * Set only by bind, and only for valid articles. It stays null until then, so clicks before a
     * successful bind do nothing.
     */
    var item: Article? = null
    /**
     * Display width minus 32dp, computed in createView and used by bind as the article photo
     * width. It is 0 until createView has run.
     */
    private var maxWidth: Int = 0

    override fun createView(ui: AnkoContext<ViewGroup>): View
    {
        // getSize fills the point with the display size in pixels. For example, a 1080 px wide
        // screen at density 3 gives dip(32) = 96 and maxWidth = 984.
        val point = Point()
        ui.ctx.windowManager.defaultDisplay.getSize(point)
        maxWidth = point.x - ui.ctx.dip(32)

        return with(ui) {
            frameLayout {
                horizontalPadding = dip(18)
                topPadding = dip(2)
                bottomPadding = dip(18)
                // Lets children draw into the padding area instead of being cut off at its edge.
                clipToPadding = false

                ankoView({ RoundedCardView(it) }, theme = 0) {
                    id = View.generateViewId()

                    // The item is looked up when the click happens, not when the view is built. A
                    // card bound to a new article therefore opens that article. Nothing is sent
                    // unless the item is valid and has a non-null link.
                    onClick {

                        val item = this@ArticleItem.item

                        if (item != null && item.isValid) {

                            val link = item.link

                            if (link != null) {
                                callback?.onOpenArticle(link)
                            }
                        }
                    }

                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL
                        bottomPadding = dip(18)

                        // Height starts as wrapContent; bind replaces both width and height
                        // whenever the article has an image.
                        articlePhoto = ankoView({ RoundedImageView(it) }, theme = 0) {

                            id = View.generateViewId()
                            scaleType = ImageView.ScaleType.CENTER_CROP

                        }.lparams(width = matchParent, height = wrapContent)

                        linearLayout {
                            id = View.generateViewId()
                            orientation = LinearLayout.HORIZONTAL
                            topPadding = dip(16)
                            bottomPadding = dip(10)
                            horizontalPadding = dip(18)

                            channelPhoto = ankoView({ RoundedImageView(it) }, theme = 0) {
                                id = View.generateViewId()
                                cornerRadius = dip(16).toFloat()
                                scaleType = ImageView.ScaleType.CENTER_CROP

                                // Reuses the title's click handler so photo and title open the
                                // same channel. channelTitle is assigned further down this block,
                                // but this lambda only runs on a click after the whole tree
                                // exists, so the field is set by then.
                                setOnClickListener {
                                    channelTitle.callOnClick()
                                }

                            }.lparams(width = dip(24), height = dip(24)) {
                                rightMargin = dip(8)

                                gravity = Gravity.CENTER_VERTICAL
                            }

                            channelTitle = textView {
                                id = View.generateViewId()
                                textSize = 14f
                                maxLines = 1

                                textColorResource = R.color.colorBlack80

                                // Opens the channel only when the stored item is valid and its
                                // channel and channel id are both non-null.
                                setOnClickListener {

                                    val item = this@ArticleItem.item
                                    if (item != null && item.isValid) {

                                        val channelId = item.channel?.id

                                        if (channelId != null) {
                                            callback?.onOpenChannel(channelId)
                                        }
                                    }
                                }

                            }.lparams(width = matchParent, height = wrapContent) {

                                gravity = Gravity.CENTER_VERTICAL
                            }
                        }

                        articleTitle = textView {
                            id = View.generateViewId()
                            typeface = UiComponents.montserratTypeface
                            textSize = 24f
                            textColorResource = R.color.colorBlack
                            gravity = Gravity.CENTER_VERTICAL
                            horizontalPadding = dip(18)

                        }.lparams(width = matchParent, height = wrapContent) {
                            bottomMargin = dip(8)
                        }

                        articleDescription = textView {
                            id = View.generateViewId()
                            textSize = 16f
                            textColorResource = R.color.colorBlack80
                            // Adds no extra pixels; each line's height is multiplied by 1.15.
                            setLineSpacing(0f, 1.15f)
                            gravity = Gravity.CENTER_VERTICAL
                            horizontalPadding = dip(18)

                        }.lparams(width = matchParent, height = wrapContent) {
                            bottomMargin = dip(8)
                        }

                        relativeLayout {
                            id = View.generateViewId()

                            horizontalPadding = dip(18)

                            commentsCounter = textView {
                                id = View.generateViewId()
                                isClickable = true
                                isFocusable = true
                                textSize = 14f
                                textColorResource = R.color.colorBlack60

                                // getDrawable can return null, so tinting and bounds are applied
                                // through safe calls. SRC_IN paints only the icon's opaque shape
                                // with colorBlack60.
                                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_outline_mode_comment_24px)?.apply {
                                    setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorBlack60), PorterDuff.Mode.SRC_IN))
                                }
                                drawable?.also {
                                    // setCompoundDrawables draws with the drawable's own bounds,
                                    // so they must be set here, to a 20dp square, or the icon
                                    // would not take that size.
                                    it.setBounds(0, 0, dip(20), dip(20))
                                }

                                gravity = Gravity.CENTER_VERTICAL
                                setCompoundDrawables(drawable, null, null, null)
                                compoundDrawablePadding = dip(4)

                                typeface = UiComponents.mediumTypeface
                            }.lparams(width = wrapContent, height = wrapContent) {
                                centerVertically()
                                alignParentLeft()
                            }

                            // Same styling as the comments counter, but pinned to the right edge
                            // of the row instead of the left.
                            viewsCounter = textView {
                                id = View.generateViewId()
                                isClickable = true
                                isFocusable = true
                                textSize = 14f
                                textColorResource = R.color.colorBlack60

                                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_visibility_outline)?.apply {
                                    setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorBlack60), PorterDuff.Mode.SRC_IN))
                                }
                                drawable?.also {
                                    it.setBounds(0, 0, dip(20), dip(20))
                                }

                                gravity = Gravity.CENTER_VERTICAL
                                setCompoundDrawables(drawable, null, null, null)
                                compoundDrawablePadding = dip(4)

                                typeface = UiComponents.mediumTypeface
                            }.lparams(width = wrapContent, height = wrapContent) {
                                centerVertically()
                                alignParentRight()
                            }

                        }.lparams(width = matchParent, height = wrapContent) {
                            topMargin = dip(8)
                        }

                    }

                }

            }
        }
    }

    /**
     * Data that is not an Article, or an invalid Article, is ignored without error. The views then
     * keep whatever an earlier bind wrote, and item keeps the earlier article too.
     */
    override fun bind(data: Any) {
        (data as? Article)?.also {

            if (it.isValid) {

                item = it

                // A missing channel passes null, which leaves the title empty.
                channelTitle.text = it.channel?.title
                Photos.loader(channelPhoto, it.channel?.photo)

                // Leading and trailing whitespace is trimmed so it does not add blank space inside
                // the card.
                articleTitle.text = it.title.trim()
                articleDescription.text = it.description.trim()
                // isBlank is true for an empty or whitespace-only string, so such images hide the
                // photo.
                if (!it.image.isBlank()) {
                    Photos.loader(articlePhoto, it.image)
                    articlePhoto.visibility = View.VISIBLE
                    // With maxWidth = 984 the height becomes (984 / 1.77).toInt() = 555 px.
                    articlePhoto.layoutParams.width = maxWidth
                    // roughly 16:9 preview
                    articlePhoto.layoutParams.height = (maxWidth / 1.77f).toInt()
                } else {
                    // GONE removes the photo from layout so the card shrinks. A view earlier bound
                    // to an article with an image would otherwise keep showing it.
                    articlePhoto.visibility = View.GONE
                }

                // Counts are shown as plain decimal numbers with no formatting.
                commentsCounter.text = it.commentsCount.toString()
                viewsCounter.text = it.viewsCount.toString()
            }
        }
    }

    /**
     * Each of these is assigned inside createView. Reading one before createView has run throws
     * UninitializedPropertyAccessException, which is why bind depends on that order.
     */
    lateinit var articleTitle: TextView
    lateinit var articleDescription: TextView
    lateinit var channelPhoto: RoundedImageView
    lateinit var channelTitle: TextView
    lateinit var articlePhoto: RoundedImageView
    lateinit var commentsCounter: TextView
    lateinit var viewsCounter: TextView
}
