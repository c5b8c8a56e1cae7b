package space.pelnerio.ghostly.items

import android.graphics.PorterDuff
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view

import space.pelnerio.core.Device
import space.pelnerio.core.ServiceSession
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.support.UiHandlers
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.HashView

class CurrentSessionItem(val listener: SessionItemsCallback? = null) : BaseItem {

    /**
     * Assigned only in createView, so bind must not run before createView or these throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var sessionIcon: ImageView
    private lateinit var sessionTitleView: TextView
    private lateinit var sessionSubtitleView: TextView

    override fun bind(data: Any) {
        // Data of any other type is ignored, so the views keep whatever they showed before.
        if (data !is ServiceSession) return

        val iconId = if (data.isBrowser) {
            R.drawable.ic_computer_black_24dp
        } else {
            R.drawable.ic_smartphone_black_24dp
        }

        sessionIcon.imageResource = iconId
        sessionTitleView.text = data.title
        sessionSubtitleView.text = data.subtitle
    }

    override val itemType: Int get() = 10

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        verticalLayout {
            relativeLayout {

                sessionIcon = imageView {
                    // Anko's rightOf and leftOf anchor by view id and throw when the id is
                    // View.NO_ID, so each anchor view needs a generated id.
                    id = View.generateViewId()
                    scaleType = ImageView.ScaleType.FIT_XY
                    // SRC_IN keeps the icon's shape and replaces its colour, so both drawables
                    // pick up the same tint.
                    setColorFilter(ContextCompat.getColor(context, R.color.colorActionPressed), PorterDuff.Mode.SRC_IN)
                }.lparams(width = dip(32), height = dip(32)) {
                    rightMargin = dip(16)
                    leftMargin = dip(20)
                    topMargin = dip(16)
                    bottomMargin = dip(16)
                    alignParentLeft()
                    centerVertically()
                }

                // Declared before the text column so the leftOf(hashView) below has a value to
                // reference.
                val hashView = ankoView({ HashView(it) }, theme = 0) {
                    id = View.generateViewId()
                    cornerRadius = 4
                    hash = Device.fingerprint
                    onClick {
                        UiHandlers.openDeviceFingerprint(context)
                    }
                }.lparams(width = dip(32), height = dip(32)) {
                    alignParentRight()
                    centerVertically()
                    rightMargin = dip(20)
                    topMargin = dip(16)
                    bottomMargin = dip(16)
                }

                // Full width is then narrowed by the rules to the space between the icon and the
                // hash.
                verticalLayout {
                    id = View.generateViewId()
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
                }.lparams(width = matchParent) {
                    topMargin = dip(16)
                    bottomMargin = dip(16)
                    rightMargin = dip(16)

                    rightOf(sessionIcon)
                    leftOf(hashView)
                    centerVertically()
                }
                view {
                    backgroundColor = UiComponents.colorDelimiter
                }.lparams(width = matchParent, height = 1) {
                    alignParentBottom()
                }
            }
            textView {
                textColorResource = R.color.colorActionDangerous
                textResource = R.string.destroy_sessions
                typeface = UiComponents.mediumTypeface
                textSize = 14f
                verticalPadding = dip(16)
                horizontalPadding = dip(20)
                isClickable = true
                isFocusable = true

                // Strictly greater than LOLLIPOP, so API 21 and below get no pressed background
                // even though the view is clickable.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

                    val outValue = TypedValue()
                    // resolveRefs = true makes resourceId point at the drawable itself, not at the
                    // attribute.
                    context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
                    setBackgroundResource(outValue.resourceId)
                }


                onClick {
                    // With no listener the tap does nothing.
                    listener?.onDeleteSessions()
                }
            }
            view {
                backgroundColor = UiComponents.colorDelimiter
            }.lparams(width = matchParent, height = 1)
        }
    }

}
