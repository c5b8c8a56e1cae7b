// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. Layouts whose children get their layout params through lparams.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }

    inline fun <T : View> T.lparams(width: Int, height: Int, weight: Float,
                                    init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height, weight).apply(init)
        return this
    }
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _ScrollView(ctx: Context) : ScrollView(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/**
 * Reading this, horizontalMargin or verticalMargin compiles here and throws
 * UnsupportedOperationException at run time, while Anko marks these getters as compile errors.
 */
var ViewGroup.MarginLayoutParams.margin: Int
    get() = throw UnsupportedOperationException("margin is write-only")
    set(value) = setMargins(value, value, value, value)

// Called as a function too; its JVM name keeps it apart from the margin setter.
@JvmName("setMarginFunction")
fun ViewGroup.MarginLayoutParams.setMargin(value: Int) {
    margin = value
}

var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() = throw UnsupportedOperationException("horizontalMargin is write-only")
    set(value) {
        leftMargin = value
        rightMargin = value
    }

var ViewGroup.MarginLayoutParams.verticalMargin: Int
    get() = throw UnsupportedOperationException("verticalMargin is write-only")
    set(value) {
        topMargin = value
        bottomMargin = value
    }

/**
 * These helpers pass view.id on as it is, with no check that the view has an id; Anko throws when
 * the id is View.NO_ID.
 */
fun RelativeLayout.LayoutParams.above(view: View) = addRule(RelativeLayout.ABOVE, view.id)
fun RelativeLayout.LayoutParams.below(view: View) = addRule(RelativeLayout.BELOW, view.id)
fun RelativeLayout.LayoutParams.leftOf(view: View) = addRule(RelativeLayout.LEFT_OF, view.id)
fun RelativeLayout.LayoutParams.rightOf(view: View) = addRule(RelativeLayout.RIGHT_OF, view.id)
fun RelativeLayout.LayoutParams.startOf(view: View) = addRule(RelativeLayout.START_OF, view.id)
fun RelativeLayout.LayoutParams.endOf(view: View) = addRule(RelativeLayout.END_OF, view.id)
fun RelativeLayout.LayoutParams.topOf(view: View) = addRule(RelativeLayout.ABOVE, view.id)
fun RelativeLayout.LayoutParams.bottomOf(view: View) = addRule(RelativeLayout.BELOW, view.id)
fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.alignParentStart() = addRule(RelativeLayout.ALIGN_PARENT_START)
fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)
fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
fun RelativeLayout.LayoutParams.centerVertical() = addRule(RelativeLayout.CENTER_VERTICAL)
