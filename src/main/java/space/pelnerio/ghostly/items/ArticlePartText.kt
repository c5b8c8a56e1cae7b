/*
 * Renders one text block of an article from a JSON object, either a heading or a paragraph.
 * createView builds a padded, selectable TextView and keeps it in contentTextView. bind then fills
 * that same view with the parsed HTML from "content" and styles it according to "type". createView
 * must run before bind, because contentTextView is lateinit.
 */
package space.pelnerio.ghostly.items

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.beust.klaxon.JsonObject
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import space.pelnerio.ghostly.support.SerializationUtils
import space.pelnerio.ghostly.ui.UiComponents

class ArticlePartText : BaseItem {

    /**
     * Line-spacing multiplier passed with zero extra spacing, so lines are 1.15 times their normal
     * height.
     */
    private val lineSize: Float = 1.15f
    private lateinit var contentTextView: TextView

    override fun bind(data: Any) {
        // Any exception is only logged, and the view keeps its earlier text and style. This covers
        // a missing or non-String "type" and a bind before createView
        // (UninitializedPropertyAccessException).
        try {
            if (data is JsonObject) {
                var spannedContent: Spanned
                // On API 24 and above the compact HTML mode is used; older versions only have the
                // one-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spannedContent = Html.fromHtml(SerializationUtils.processString(data["content"]), Html.FROM_HTML_MODE_COMPACT)
                } else {
                    spannedContent = Html.fromHtml(SerializationUtils.processString(data["content"]))
                }

                contentTextView.text = spannedContent

                // For any type other than "h1", "h4" or "p", the text is set but the typeface,
                // size and padding set by an earlier bind stay.
                when (data["type"] as String) {
                    "h1", "h4" -> {
                        contentTextView.typeface = UiComponents.montserratTypeface
                        // Both headings use the same typeface; "h4" is smaller but gets twice the
                        // top padding of "h1" (32 dp versus 16 dp).
                        when (data["type"] as String) {
                            "h1" -> {
                                contentTextView.textSize = 20f
                                contentTextView.setLineSpacing(0f, lineSize)
                                contentTextView.topPadding = contentTextView.dip(16)
                                contentTextView.bottomPadding = contentTextView.dip(16)
                            }

                            "h4" -> {
                                contentTextView.textSize = 18f
                                contentTextView.setLineSpacing(0f, lineSize)
                                contentTextView.topPadding = contentTextView.dip(32)
                                contentTextView.bottomPadding = contentTextView.dip(16)
                            }
                        }
                    }
                    "p" -> {
                        // The serif flag is compared as the string "true", so any other value
                        // gives the default typeface.
                        if (SerializationUtils.processString(data["serif"]) == "true") {
                            contentTextView.typeface = UiComponents.defaultSerifTypeface
                        } else {
                            contentTextView.typeface = UiComponents.defaultTypeface
                        }
                        contentTextView.textSize = 16f
                        contentTextView.setLineSpacing(0f, lineSize)
                        // Reset to 0 so that heading top padding left by an earlier bind of this
                        // view does not stay.
                        contentTextView.topPadding = 0
                        contentTextView.bottomPadding = contentTextView.dip(16)
                        // Only paragraphs make links in the spanned text clickable.
                        contentTextView.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("articlePartText", e.toString())
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        contentTextView = with(ui) {
            textView {
                id = View.generateViewId()
                horizontalPadding = dip(20)
                textColor = UiComponents.colorBlack
                setTextIsSelectable(true)
            }
        }

        // Returns the same TextView that bind later styles.
        return contentTextView
    }

    override val itemType: Int
        get() = BaseItem.ARTICLE_PART_TEXT
}
