/*
 * Builds and fills the header shown above a channel's articles: a round photo, the title with
 * verified and popular badges, a member count, an optional description, subscribe and share
 * buttons, a divider and an "articles" heading. createView builds the whole tree in code with the
 * Anko DSL and keeps the views that change later in lateinit fields, so it must run before bind.
 * bind takes a Channel, stores it in item and copies its fields into those views. The subscribe
 * button sends the stored url to ChannelApi and passes the reply to updateSubscribeButton, while
 * the share button opens a plain-text share chooser built from the same url.
 */
package space.pelnerio.ghostly.items

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat

import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick

import space.pelnerio.api.ChannelApi
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.support.UiHandlers

/**
 * Each instance keeps references to the views its own createView built, so bind and the click
 * handlers all act on that one view tree.
 */
class ChannelHeaderItem : BaseItem
{
    // These are assigned only inside createView; reading any of them before it has run throws
    // UninitializedPropertyAccessException.
    private lateinit var channelPhoto: ImageView
    private lateinit var channelTitle: TextView
    private lateinit var shareButton: Button
    private lateinit var channelVerifiedIcon: ImageView
    private lateinit var channelPopularIcon: ImageView
    private lateinit var subscribeButton: Button

    // bind never fills this heading; updateSubscribeButton only borrows its context to load
    // drawables.
    private lateinit var titleArticles: TextView

    private lateinit var channelDescription: TextView
    private lateinit var channelMembersCount: TextView

    // Holds the last channel passed to bind, or null before the first bind; the click handlers
    // read its url when tapped, not when the view is built.
    private var item: Channel? = null

    override val itemType: Int get() = BaseItem.CHANNEL_HEADER_ITEM

    override fun bind(data: Any)
    {
        // Only Channel data is handled; any other type falls through and leaves every view as it
        // was.
        when (data)
        {
            is Channel ->
            {
                item = data

                channelTitle.text = data.title

                Photos.loader(channelPhoto, data.photo)

                // An empty description hides the view with GONE, so it takes no space instead of
                // leaving a blank gap under the header.
                if (data.description.isNotEmpty())
                {
                    channelDescription.text = data.description
                    channelDescription.visibility = View.VISIBLE
                }
                else
                {
                    channelDescription.visibility = View.GONE
                }

                // Both branches set visibility explicitly, so a view that showed a badge for an
                // earlier channel is hidden again when the next one lacks it.
                if (data.isVerified)
                {
                    channelVerifiedIcon.visibility = View.VISIBLE
                }
                else
                {
                    channelVerifiedIcon.visibility = View.GONE
                }

                if (data.isPopular)
                {
                    channelPopularIcon.visibility = View.VISIBLE
                }
                else
                {
                    channelPopularIcon.visibility = View.GONE
                }

                // The member count is passed twice, once to pick the plural form and once as the
                // format argument, so 1 selects the singular text and 5 the plural one, each
                // showing the number.
                channelMembersCount.text = channelTitle.context.resources.getQuantityString(R.plurals.members, data.members, data.members)

                // A null subscription leaves the button exactly as it already was.
                updateSubscribeButton(data.subscription)
            }
        }
    }

    // Switches the button between its subscribed look (unsubscribe label, gray background, gray
    // text) and its unsubscribed look (subscribe label, blue background, white text); a null state
    // changes nothing.
    private fun updateSubscribeButton(subscribed: Boolean?)
    {
        if (subscribed != null)
        {
            // Holds a color resource id rather than a color value, which is why it is applied
            // through textColorResource.
            val color: Int

            if (subscribed)
            {
                subscribeButton.textResource = R.string.unsubscribe
                subscribeButton.backgroundDrawable = ContextCompat.getDrawable(titleArticles.context, R.drawable.button_l_gray)
                color = R.color.colorTextButtonGray
            }
            else
            {
                subscribeButton.textResource = R.string.subscribe
                subscribeButton.backgroundDrawable = ContextCompat.getDrawable(titleArticles.context, R.drawable.button_blue_action)
                color = android.R.color.white
            }

            subscribeButton.textColorResource = color
        }
    }

    // Builds the view with the parent's context and the parent as owner; the view is not added to
    // the parent here, and the holder receives both this item and that view.
    override fun createViewHolder(parent: ViewGroup): BaseItemHolder
    {
        return BaseItemHolder(this, createView(AnkoContext.create(parent.context, parent)))
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View
    {
        // typeBold, the bold sans-serif face, is used for the member count and the articles title.
        val typeMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val typeBold = Typeface.create("sans-serif", Typeface.BOLD)

        return with(ui) {
            verticalLayout {
                // Ids come from generateViewId so the RelativeLayout rules below, such as rightOf,
                // have an id to point at that does not clash with other generated ids.
                id = View.generateViewId()

                relativeLayout {
                    id = View.generateViewId()

                    setPadding(dip(16), dip(12), dip(16), dip(12))

                    channelPhoto = ankoView({ RoundedImageView(it) }, 0) {
                        id = View.generateViewId()
                        // A radius of half the 72dp side, 36dp, turns the square photo into a
                        // circle.
                        cornerRadius = context.dip(36).toFloat()
                        scaleType = ImageView.ScaleType.CENTER_CROP

                    }.lparams(context.dip(72), context.dip(72)) {

                    }

                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL

                        linearLayout {
                            id = View.generateViewId()
                            orientation = LinearLayout.HORIZONTAL

                            channelTitle = textView {
                                id = View.generateViewId()

                                typeface = typeMedium
                                textSize = 18f
                                maxLines = 1
                                textColorResource = R.color.colorBlack
                            }.lparams(wrapContent, wrapContent) {
                                gravity = Gravity.CENTER_VERTICAL
                            }

                            channelVerifiedIcon = imageView {
                                id = View.generateViewId()

                                imageResource = R.drawable.ic_check_circle_black_24dp
                                // Both badges start hidden; bind shows them only for verified or
                                // popular channels.
                                visibility = View.GONE

                                scaleType = ImageView.ScaleType.FIT_XY

                                // SRC_IN keeps only the icon's shape and paints it in
                                // colorBlack80, whatever color the drawable has.
                                setColorFilter(ContextCompat.getColor(context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                            }.lparams(context.dip(16), context.dip(16)) {
                                gravity = Gravity.CENTER_VERTICAL
                                leftMargin = context.dip(4)
                            }

                            channelPopularIcon = imageView {
                                id = View.generateViewId()

                                imageResource = R.drawable.ic_stars_black_24dp
                                visibility = View.GONE

                                scaleType = ImageView.ScaleType.FIT_XY

                                setColorFilter(ContextCompat.getColor(context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                            }.lparams(context.dip(16), context.dip(16)) {
                                gravity = Gravity.CENTER_VERTICAL
                                leftMargin = context.dip(4)
                            }
                        }.lparams(matchParent, wrapContent) {

                        }

                        channelMembersCount = textView {
                            id = View.generateViewId()

                            typeface = typeBold
                            textSize = 12f
                            textColorResource = R.color.colorBlack50
                        }

                    }.lparams(matchParent, wrapContent) {
                        // rightOf together with alignParentRight stretches this column from the
                        // photo's edge to the parent's right padding, and centerVertically centers
                        // it against the 72dp photo.
                        rightOf(channelPhoto)
                        alignParentRight()
                        centerVertically()
                        leftMargin = context.dip(16)
                    }

                }
                .lparams(matchParent, wrapContent) {

                }

                channelDescription = textView {
                    id = View.generateViewId()

                    textSize = 14f
                    textColorResource = R.color.colorBlack80
                    // Hidden by default, so a channel without a description never shows an empty
                    // row.
                    visibility = View.GONE

                    setPadding(dip(16), 0, dip(16), 0)

                }.lparams(matchParent, wrapContent) {

                }

                linearLayout {
                    orientation = LinearLayout.HORIZONTAL

                    subscribeButton = button {
                        id = View.generateViewId()

                        // The button starts blue with white text, the same as the unsubscribed
                        // look, but it gets no label until updateSubscribeButton sets one.
                        backgroundResource = R.drawable.button_blue_action
                        textColor = Color.WHITE
                        textSize = 14f
                        typeface = typeMedium
                        verticalPadding = context.dip(8)
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        // Zero minimums drop the default button size, so the vertical padding and
                        // the text alone set the height.
                        minHeight = 0
                        minWidth = 0
                        isAllCaps = false

                        if (android.os.Build.VERSION.SDK_INT > 21)
                        {
                            // Clearing the state list animator removes the raised, shadowed press
                            // animation that buttons get by default.
                            stateListAnimator = null
                        }

                        onClick {
                            // Nothing happens when no channel is bound or the channel has no url.
                            item?.url?.let { url ->
                                subscribeButton.isClickable = false

                                // Clickability is turned off before the request and back on in the
                                // callback, whatever its result, so taps while a request is
                                // pending start no second one.
                                ChannelApi.subscription(
                                    url
                                ) { subscribed ->
                                    if (subscribed == null)
                                    {
                                        // A null reply is treated as a failure: a toast appears
                                        // and the button keeps its current look.
                                        Toast.makeText(ui.ctx, R.string.error_pick, Toast.LENGTH_SHORT).show()
                                    }
                                    else
                                    {
                                        updateSubscribeButton(subscribed)
                                    }

                                    subscribeButton.isClickable = true
                                }
                            }
                        }

                    }.lparams(0, wrapContent, 1f) {
                        // Width 0 with weight 1 on both buttons splits the row evenly after the
                        // 14dp space; for example, a 328dp row gives each button (328 - 14) / 2 =
                        // 157dp.
                        gravity = Gravity.CENTER_HORIZONTAL
                    }

                    space {
                    }.lparams(width = context.dip(14), height = wrapContent) {
                    }

                    shareButton = button {
                        id = View.generateViewId()

                        backgroundResource = R.drawable.button_l_gray
                        textColorResource = R.color.colorTextButtonGray
                        textResource = R.string.share
                        textSize = 14f
                        typeface = typeMedium
                        verticalPadding = context.dip(12)
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        minHeight = 0
                        minWidth = 0
                        isAllCaps = false

                        if (android.os.Build.VERSION.SDK_INT > 21)
                        {
                            stateListAnimator = null
                        }

                        onClick {
                            // An activity must be found from the title view, and the !! throws if
                            // none is returned; the shared text is a fixed address with the bound
                            // channel's url appended.
                            ShareCompat.IntentBuilder.from(UiHandlers.getActivity(channelTitle)!!)
                                .setType("text/plain")
                                .setChooserTitle(resources.getString(R.string.share))
                                .setText("https://share.example/${item?.url ?: ""}")
                                .startChooser()
                        }

                    }.lparams(0, wrapContent, 1f) {
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                }
                .lparams(matchParent, wrapContent) {
                    // Side margins of 16dp line the buttons up with the 16dp padding used by the
                    // header and the description.
                    topMargin = dip(14)
                    bottomMargin = dip(20)
                    rightMargin = dip(16)
                    leftMargin = dip(16)
                }

                view {
                    // The height of 1 is in raw pixels, not dip, so this divider stays one pixel
                    // thick on every screen density.
                    backgroundColorResource = R.color.colorDelimiter
                }
                .lparams(matchParent, 1)

                // This heading's text is fixed here and nothing else in the item changes it
                // afterwards.
                titleArticles = textView {
                    textResource = R.string.articles
                    textColorResource = R.color.colorBlack
                    textSize = 14f
                    typeface = typeBold
                }
                .lparams(matchParent, wrapContent) {
                    leftMargin = dip(16)
                    topMargin = dip(16)
                    bottomMargin = dip(12)
                }
            }
        }
    }
}
