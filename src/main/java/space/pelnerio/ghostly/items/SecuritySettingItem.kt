/*
 * Builds a settings row with a medium-weight title, a dimmer description and a bottom divider, and
 * runs a stored action when the row is tapped. bind copies a SettingDescription's action and texts
 * into the views that createView assigns, so createView has to be called first.
 */
package space.pelnerio.ghostly.items

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.sdk27.coroutines.onClick

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.ui.UiComponents

class SecuritySettingItem : BaseItem {
    override val itemType: Int
        get() = BaseItem.SECURITY_SETTING_ITEM

    private lateinit var settingTitleView: TextView
    private lateinit var settingDescriptionView: TextView
    /**
     * Read only when the row is tapped, so rebinding a reused row swaps the action without
     * touching the listener. Until bind runs it is null, and taps do nothing.
     */
    private var currentAction: (() -> Unit)? = null

    override fun bind(data: Any) {
        // Other data types are ignored, and the previous texts and action stay.
        if (data is SettingDescription) {
            currentAction = data.action
            settingTitleView.text = data.title
            settingDescriptionView.text = data.description
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        linearLayout {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            onClick { currentAction?.invoke() }
            // The check is strictly greater, so the selectableItemBackground drawable is set only
            // from API 22 up. On older versions this step is skipped.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                val outValue = TypedValue()
                context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
                setBackgroundResource(outValue.resourceId)
            }

            settingTitleView = textView {
                id = View.generateViewId()
                textColor = UiComponents.colorBlack
                typeface = UiComponents.mediumTypeface
                textSize = 16F
                // The text views take no clicks or focus, so taps reach the row's own listener.
                isClickable = false
                isFocusable = false
                horizontalPadding = dip(20)
            }.lparams(matchParent) {
                topMargin = dip(16)
                bottomMargin = dip(2)
            }

            settingDescriptionView = textView {
                id = View.generateViewId()
                textColor = UiComponents.colorBlack70
                textSize = 14F
                isClickable = false
                isFocusable = false
                horizontalPadding = dip(20)
            }.lparams(matchParent) {
                bottomMargin = dip(16)
            }

            // A full-width 1 px divider with no left margin, added last so it sits below the
            // description.
            view {
                backgroundColor = UiComponents.colorDelimiter
            }.lparams(matchParent, 1)
        }
    }
}
