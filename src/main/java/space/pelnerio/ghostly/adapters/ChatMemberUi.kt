/*
 * Builds one selectable row in code with Anko: a rounded photo on the left, a check badge on the
 * right and a single-line title between them. createView fills the lateinit view fields and must
 * run before anything reads them. The adapter then sets login and the views' contents, and
 * animates selectView's scale to show or hide the badge.
 */
package space.pelnerio.ghostly.adapters

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.makeramen.roundedimageview.RoundedImageView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.CircleButtonView

@SuppressLint("SetTextI18n")
@Suppress("PropertyName")
class ChatMemberUi: AnkoComponent<ViewGroup> {

    /**
     * Id of the dialog bound to this row, or null before the first bind; the adapter ignores
     * clicks while it is null.
     */
    var login: String? = null

    lateinit var titleView: TextView
    lateinit var photoView: ImageView
    lateinit var selectView: View

    override fun createView(ui: AnkoContext<ViewGroup>) = with(ui) {
        relativeLayout {
            horizontalPadding = dip(16)
            UiComponents.makeClickable(this, false)

            // Generated ids are needed because the title is positioned against this view and
            // selectView with rightOf and leftOf.
            photoView = ankoView({ RoundedImageView(it) }, theme = 0) {
                id = View.generateViewId()
                scaleType = ImageView.ScaleType.CENTER_CROP
                // A 21dp radius on a 46dp square leaves a nearly round photo.
                cornerRadius = dip(21).toFloat()
            }.lparams(dip(46), dip(46)) {
                verticalMargin = dip(6)
                rightMargin = dip(12)
                centerVertically()
            }

            selectView = ankoView({ CircleButtonView(it) }, theme = 0) {
                id = View.generateViewId()
                setIconPadding(dip(4))
                disableSelectable()
                setIcon(R.drawable.ic_done_black_24dp, R.color.colorIcon)
                setCircleColor(ContextCompat.getColor(context, R.color.colorIconBackground))
                // Starts scaled to zero, so it is hidden until a bind or a tap marks the row
                // selected.
                scaleX = 0f
                scaleY = 0f
            }.lparams(dip(32), dip(32)) {
                leftMargin = dip(12)
                centerVertically()
                alignParentRight()
            }

            // Created last so both sibling ids already exist for its rules; its matchParent width
            // is then bounded by the photo and the badge.
            titleView = textView {
                id = View.generateViewId()
                textSize = 16f
                typeface = UiComponents.mediumTypeface
                textColor = UiComponents.colorBlack
                maxLines = 1
                gravity = Gravity.CENTER_VERTICAL
            }.lparams(matchParent, wrapContent) {
                centerVertically()
                rightOf(photoView)
                leftOf(selectView)
            }
        }
    }
}
