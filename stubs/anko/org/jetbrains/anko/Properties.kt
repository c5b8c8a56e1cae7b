// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. Properties that set what they name; the app only writes them, so
// those with no single value to read throw when read.
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Every getter that calls this compiles here and throws UnsupportedOperationException when run,
 * while Anko marks such getters as errors, so reading them does not compile.
 */
private fun writeOnly(name: String): Nothing = throw UnsupportedOperationException("$name is write-only")

var View.backgroundColor: Int
    get() = writeOnly("backgroundColor")
    set(value) = setBackgroundColor(value)

var View.backgroundColorResource: Int
    get() = writeOnly("backgroundColorResource")
    set(value) = setBackgroundColor(ContextCompat.getColor(context, value))

var View.backgroundResource: Int
    get() = writeOnly("backgroundResource")
    set(value) = setBackgroundResource(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

var View.padding: Int
    get() = writeOnly("padding")
    set(value) = setPadding(value, value, value, value)

var View.horizontalPadding: Int
    get() = writeOnly("horizontalPadding")
    set(value) = setPadding(value, paddingTop, value, paddingBottom)

var View.verticalPadding: Int
    get() = writeOnly("verticalPadding")
    set(value) = setPadding(paddingLeft, value, paddingRight, value)

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.textColorResource: Int
    get() = writeOnly("textColorResource")
    set(value) = setTextColor(ContextCompat.getColor(context, value))

// Called as functions too; their JVM names keep them apart from the property setters.
@JvmName("setTextColorResourceFunction")
fun TextView.setTextColorResource(colorRes: Int) {
    textColorResource = colorRes
}

var TextView.textResource: Int
    get() = writeOnly("textResource")
    set(value) = setText(value)

@JvmName("setTextResourceFunction")
fun TextView.setTextResource(stringRes: Int) {
    textResource = stringRes
}

var TextView.hintResource: Int
    get() = writeOnly("hintResource")
    set(value) = setHint(value)

var TextView.hintTextColor: Int
    get() = currentHintTextColor
    set(value) = setHintTextColor(value)

var TextView.lines: Int
    get() = writeOnly("lines")
    set(value) = setLines(value)

var TextView.singleLine: Boolean
    get() = writeOnly("singleLine")
    set(value) = setSingleLine(value)

var ImageView.imageResource: Int
    get() = writeOnly("imageResource")
    set(value) = setImageResource(value)
