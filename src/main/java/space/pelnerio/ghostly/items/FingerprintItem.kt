/*
 * Displays a hash string as a list item, with a HashView on top and a centered monospace text view
 * below it. The layout is built by createView, which assigns both lateinit views, so it must run
 * before bind. bind then passes the same string to both views. In the text, the characters are
 * grouped into pairs, every second pair is bolded, and each line holds eight pairs.
 */
package space.pelnerio.ghostly.items

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import space.pelnerio.ghostly.view.HashView

class FingerprintItem : BaseItem {
    private lateinit var hashTextView: TextView
    private lateinit var hashView: HashView

    override val itemType: Int
        get() = BaseItem.PERSONAL_FINGERPRINT_ITEM

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        return with(ui) {
            relativeLayout {
                clipToPadding = false
                horizontalPadding = dip(64)
                verticalPadding = dip(16)

                hashView = ankoView({ HashView(it) }, theme = 0) {
                    // A generated id is needed so the text view can be placed below this view in
                    // the relative layout.
                    id = View.generateViewId()
                }

                hashTextView = textView {
                    id = View.generateViewId()
                    textSize = 16f
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    typeface = Typeface.MONOSPACE
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(16)
                    below(hashView)
                }
            }
        }
    }

    override fun bind(data: Any) {
        // Any data that is not a String is ignored, so the views keep what they showed before.
        if (data is String) {
            hashView.setHash(data)
            // Make our hash look pretty!
            val hashBuilder = SpannableStringBuilder()
            data.forEachIndexed { index: Int, c: Char ->
                hashBuilder.append(c)
                val position = index + 1
                // The span is set before the separator is appended, so length minus 2 to length
                // covers exactly the pair just completed. For example, position 4 bolds the third
                // and fourth characters.
                if (position % 2 == 0) {
                    if (position % 4 == 0) {
                        hashBuilder.setSpan(StyleSpan(Typeface.BOLD), hashBuilder.length - 2, hashBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    // No separator is added after the final character. Every sixteenth character
                    // gets a newline instead of a space, so a 32-character hash shows as two lines
                    // of eight pairs.
                    if (index != data.length - 1) {
                        hashBuilder.append(if (position % 16 == 0) "\n" else " ")
                    }
                }
            }

            hashTextView.text = hashBuilder
        }
    }
}
