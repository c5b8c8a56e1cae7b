/*
 * Builds and fills one list row showing a ServiceSession. createView makes a RelativeLayout with
 * an icon, a column of three text lines and a bottom divider, and keeps references to the icon and
 * text views in lateinit fields. bind later writes a session's icon choice, title, subtitle and
 * formatted last-access date into those views. createView must therefore run before bind. itemType
 * reports the row as BaseItem.SESSION_ITEM.
 */
package space.pelnerio.ghostly.items

import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import space.pelnerio.core.ServiceSession
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.support.UiHandlers
import space.pelnerio.ghostly.ui.UiComponents

class SessionItem : BaseItem {

    /**
     * These are assigned only inside createView; bind touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sessionIcon: ImageView
    private lateinit var sessionTitleView: TextView
    private lateinit var sessionSubtitleView: TextView
    private lateinit var sessionDateView: TextView

    override fun bind(data: Any) {
        // Data of any other type is ignored, so the views keep whatever an earlier bind put in
        // them.
        if (data is ServiceSession) {

            // A browser session gets the computer icon, any other session the smartphone icon.
            sessionIcon.setImageResource( if (data.isBrowser) R.drawable.ic_computer_black_24dp else R.drawable.ic_smartphone_black_24dp )

            sessionTitleView.text = data.title
            sessionSubtitleView.text = data.subtitle
            sessionDateView.text = UiHandlers.getFullDate(data.lastAccess)
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        relativeLayout {

            sessionIcon = imageView {
                // The generated id lets the text column's rightOf rule anchor to this view.
                id = View.generateViewId()

                // FIT_XY stretches either drawable to fill the 32dp square, ignoring its aspect
                // ratio.
                scaleType = ImageView.ScaleType.FIT_XY

                // SRC_IN repaints every opaque pixel of either icon in this color.
                val color = ContextCompat.getColor(context, R.color.colorBlack50)
                setColorFilter(color, PorterDuff.Mode.SRC_IN)

            }.lparams(dip(32), dip(32)) {
                rightMargin = dip(16)
                leftMargin = dip(20)
                topMargin = dip(16)
                bottomMargin = dip(16)

                // Icon space is 20 + 32 + 16 = 68dp from the left edge, which is where the text
                // column starts.
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }

            linearLayout {
                id = View.generateViewId()
                orientation = LinearLayout.VERTICAL

                sessionTitleView = textView {
                    id = View.generateViewId()
                    textSize = 14f

                    textColor = UiComponents.colorBlack

                    typeface = UiComponents.mediumTypeface
                }
                sessionSubtitleView = textView {
                    id = View.generateViewId()
                    textSize = 14f

                    textColor = UiComponents.colorBlack
                }
                sessionDateView = textView {
                    id = View.generateViewId()
                    textSize = 12f

                    textColor = UiComponents.colorBlack60
                }
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(16)
                bottomMargin = dip(16)
                rightMargin = dip(20)

                // Anchored both to the icon and to the parent's right edge, the column spans the
                // gap between them, less its 20dp right margin.
                rightOf(sessionIcon)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)

            }

            view {
                setBackgroundColor(UiComponents.colorDelimiter)
            }.lparams(matchParent, 1) {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }

        }
    }

    override val itemType: Int get() = BaseItem.SESSION_ITEM
}
