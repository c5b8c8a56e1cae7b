/*
 * Builds one notification row and fills it from a NotificationData. createView assembles the view
 * tree with Anko and stores the key views in the lateinit fields. bind then writes the data into
 * those views and keeps the data so the row's click listener can read it later. createView must
 * run before bind, because bind touches fields that only createView assigns. Clicks reach the
 * optional callback only for comment or mention notifications that carry a non-empty String
 * target.
 */
package space.pelnerio.ghostly.items

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.cardview.v7.cardView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import space.pelnerio.api.NotificationData
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.view.roundedImageView

/**
 * The callback is optional; when it is null, clicks on the row are handled but nothing opens.
 */
class NotificationItem(private val callback: NotificationCallback? = null): BaseItem {
    lateinit var photo: RoundedImageView
    lateinit var additionalPhoto: RoundedImageView
    lateinit var title: TextView
    lateinit var text: TextView
    lateinit var from: TextView
    lateinit var content: RelativeLayout
    /**
     * This is the last data bound to the row. It stays null until the first bind, so a click
     * before then does nothing.
     */
    private var item: NotificationData? = null

    override val itemType: Int get() = BaseItem.NOTIFICATION_ITEM

    /**
     * Input that is not a NotificationData is ignored, and the views keep whatever the previous
     * bind wrote.
     */
    override fun bind(data: Any) {
        if (data is NotificationData) {
            item = data
            Photos.loader(additionalPhoto, data.additionalPhoto)
            Photos.loader(photo, data.mainPhoto)
            from.text = data.from
            text.text = data.text
            // A mention or a comment has a title; any other type has none
            when (data.type) {
                NotificationData.TYPE_MENTION -> {
                    title.visibility = View.VISIBLE
                    title.textResource = R.string.notification_mention
                }
                NotificationData.TYPE_COMMENT -> {
                    title.visibility = View.VISIBLE
                    title.textResource = R.string.notification_comment
                }
                else -> {
                    title.visibility = View.GONE
                }
            }
            // Both branches assign a color. A row bound again with isNew false therefore loses the
            // highlight left by an earlier new notification.
            val color = if (data.isNew) {
                R.color.colorBackgroundNotification
            } else {
                android.R.color.transparent
            }
            content.backgroundColorResource = color
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        // The typeface is created once per createView and shared by the title and from text views.
        val semiBoldFont = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        frameLayout {
            // The condition holds only from API 22 upward. On API 21 and below no ripple
            // foreground is set, though setOnClickListener below still makes the view clickable.
            if (Build.VERSION.SDK_INT > 21) {
                val outValue = TypedValue()
                // Passing true resolves references, so outValue.resourceId holds the theme's
                // selectable background drawable id for getDrawable.
                context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
                foreground = ContextCompat.getDrawable(context, outValue.resourceId)
                isClickable = true
            }
            setOnClickListener {
                item?.let {
                    // The target is checked with is String before use, and an empty string is
                    // rejected, so only a usable value reaches onOpenArticle.
                    it.target?.let { targetUrl ->
                        // Only comment and mention notifications open an article
                        if (targetUrl is String && targetUrl.isNotEmpty() &&
                            (it.type == NotificationData.TYPE_COMMENT || it.type == NotificationData.TYPE_MENTION)
                        ) {
                            callback?.onOpenArticle(targetUrl)
                        }
                    }
                }
            }
            content = relativeLayout {
                // Generated ids let the RelativeLayout rules below, rightOf(photo) and
                // rightOf(additionalPhoto), refer to sibling views.
                id = View.generateViewId()
                setPadding(dip(20), dip(8), dip(20), dip(8))
                photo = roundedImageView {
                    id = View.generateViewId()
                    // A 24dp corner radius is half of the 48dp size, so the main photo is drawn as
                    // a circle.
                    cornerRadius = dip(24).toFloat()
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(width = dip(48), height = dip(48))
                linearLayout {
                    id = View.generateViewId()
                    orientation = LinearLayout.VERTICAL
                    title = textView {
                        id = View.generateViewId()
                        typeface = semiBoldFont
                        textSize = 14f
                        textColorResource = R.color.colorBlack70
                    }.lparams(width = wrapContent) {
                        bottomMargin = dip(4)
                    }
                    cardView {
                        id = View.generateViewId()
                        val backgroundColor = ContextCompat.getColor(context, R.color.colorCardBackground)
                        // The card's own background drawable is tinted to the card color with
                        // SRC_ATOP instead of being replaced, which keeps its rounded shape.
                        background.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP)
                        // Zero elevation keeps the card flat, with no shadow inside the row.
                        cardElevation = 0f
                        radius = dip(8).toFloat()
                        relativeLayout {
                            id = View.generateViewId()
                            padding = dip(8)
                            additionalPhoto = roundedImageView {
                                id = View.generateViewId()
                                // A 16dp radius is half of the 32dp size, so the additional photo
                                // is also circular.
                                cornerRadius = dip(16).toFloat()
                                scaleType = ImageView.ScaleType.CENTER_CROP
                            }.lparams(width = dip(32), height = dip(32))
                            linearLayout {
                                id = View.generateViewId()
                                orientation = LinearLayout.VERTICAL
                                from = textView {
                                    id = View.generateViewId()
                                    textSize = 14f
                                    textColorResource = R.color.colorBlack
                                    typeface = semiBoldFont
                                }.lparams(width = matchParent)
                                text = textView {
                                    id = View.generateViewId()
                                    textSize = 14f
                                    textColorResource = R.color.colorBlack
                                }.lparams(width = matchParent)
                            }.lparams(width = matchParent) {
                                leftMargin = dip(8)
                                // Placing the column right of the photo and aligning it to the
                                // parent's right edge stretches it across the remaining width, so
                                // long text wraps instead of running past the card.
                                rightOf(additionalPhoto)
                                alignParentRight()
                            }
                        }.lparams(width = matchParent, height = wrapContent)
                    }.lparams(width = matchParent, height = wrapContent)
                }.lparams(width = matchParent) {
                    leftMargin = dip(12)
                    // The same pair of rules makes the outer column fill the space between the
                    // main photo and the row's right padding.
                    rightOf(photo)
                    alignParentRight()
                }
            }
        }
    }

}
