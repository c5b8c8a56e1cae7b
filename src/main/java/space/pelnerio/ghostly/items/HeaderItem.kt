/*
 * Displays a section header as a list item. createView builds a single padded text view that
 * serves as the item's root view. bind then sets its text from a string resource id, so createView
 * must run first.
 */
package space.pelnerio.ghostly.items

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import space.pelnerio.ghostly.ui.UiComponents

class HeaderItem : BaseItem {
    private lateinit var headerTextView: TextView

    override val itemType: Int
        get() = BaseItem.HEADER_ITEM

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        return with(ui) {
            headerTextView = textView {
                id = View.generateViewId()
                textSize = 14f
                textColor = UiComponents.colorBlack
                typeface = UiComponents.mediumTypeface
                horizontalPadding = dip(16)
                topPadding = dip(24)
                bottomPadding = dip(14)
            }
            // The text view is returned as the whole item view, with no wrapping layout around it.
            headerTextView
        }
    }

    override fun bind(data: Any) {
        // Only an Int, treated as a string resource id, is applied; any other type is ignored.
        if (data is Int) headerTextView.textResource = data
    }
}
