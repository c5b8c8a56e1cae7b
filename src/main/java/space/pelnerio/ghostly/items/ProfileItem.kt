/*
 * Builds one list row showing a profile's round photo and one-line name, with a thin divider under
 * the text. createView must run first, because it assigns the lateinit views that bind writes to.
 * bind then stores the Profile so that a tap can pass its login to the optional callback.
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
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick

import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.UiComponents

class ProfileItem(val callback: ArticleItemCallback? = null) : BaseItem {

    override val itemType: Int
        get() = BaseItem.PROFILE_ITEM

    private lateinit var itemTitle: TextView
    private lateinit var itemPhoto: RoundedImageView
    /**
     * Last Profile given to bind, or null until then. The click handler reads it at tap time, so a
     * reused row opens the profile it currently shows.
     */
    private var currentItem: Profile? = null

    override fun bind(data: Any) {
        // Data of any other type is ignored, and the previous photo, title and profile stay.
        if (data is Profile) {
            currentItem = data
            Photos.loader(itemPhoto, data.photo)
            itemTitle.text = data.dialogTitle
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        frameLayout {
            horizontalPadding = dip(16)

            itemPhoto = ankoView({ RoundedImageView(it) }, theme = 0) {
                id = View.generateViewId()
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Half of the 42 dp side, so the photo is drawn as a circle.
                cornerRadius = dip(21).toFloat()
            }.lparams(dip(42), dip(42)) {
                verticalMargin = dip(8)
                gravity = Gravity.CENTER_VERTICAL
            }

            itemTitle = textView {
                id = View.generateViewId()
                textSize = 16F
                typeface = UiComponents.mediumTypeface
                textColor = UiComponents.colorBlack
                maxLines = 1
            }.lparams(matchParent, wrapContent) {
                verticalMargin = dip(8)
                gravity = Gravity.CENTER_VERTICAL
                // Photo width 42 plus a 16 dp gap, so the title starts to the right of the photo
                // instead of overlapping it in the frame.
                leftMargin = dip(42 + 16)
            }

            view {
                id = View.generateViewId()
                backgroundColor = UiComponents.colorDelimiter
            }.lparams(matchParent, 1) {
                gravity = Gravity.BOTTOM
                leftMargin = dip(42 + 16)
            }

            UiComponents.makeClickable(this, false)

            onClick {
                // Nothing happens if no profile has been bound or no callback was given.
                currentItem?.run {
                    callback?.onOpenProfile(login)
                }
            }
        }
    }
}
