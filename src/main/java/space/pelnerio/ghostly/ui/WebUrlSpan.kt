/*
 * Draws links in the medium typeface with no underline and keeps URLSpan's click behaviour.
 */
package space.pelnerio.ghostly.ui

import android.text.TextPaint
import android.text.style.URLSpan

class WebUrlSpan(url: String) : URLSpan(url) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.typeface = UiComponents.mediumTypeface
        ds.isUnderlineText = false
    }

}
