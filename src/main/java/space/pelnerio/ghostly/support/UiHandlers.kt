/*
 * Small stateless helpers for views and screens. They fit text to a pixel width, find the Activity
 * behind a view's context, show the device fingerprint in a bottom sheet, resize a view, test
 * horizontal overlap and on-screen visibility, show or hide the soft keyboard, format a timestamp
 * and give a default bounds transition. No state is shared between them, so they can be called in
 * any order.
 */
package space.pelnerio.ghostly.support

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.StyleSpan
import android.transition.ChangeBounds
import android.transition.Transition
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.nestedScrollView

import space.pelnerio.core.Device
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.view.HashView

object UiHandlers {
    /**
     * A null text gives null. Otherwise TextUtils.ellipsize measures the text with paint and cuts
     * it to fit width pixels, placing the ellipsis where mode says (END by default).
     */
    fun defaultEllipsize(
        text: String?,
        paint: TextPaint,
        width: Float,
        mode: TextUtils.TruncateAt = TextUtils.TruncateAt.END,
    ) : String? {
        if (text == null) return null
        return TextUtils.ellipsize(text, paint, width, mode)?.toString()
    }

    fun getActivity(view: View): Activity? = view.run {
        var ctx = context
        // Walks down the chain of wrapped contexts until it reaches an Activity. It returns null
        // when the chain ends at a context that is not a wrapper, such as an application context.
        while (ctx is ContextWrapper) {
            if (ctx is Activity)
                return ctx
            ctx = ctx.baseContext
        }
        return null
    }

    /**
     * Builds the sheet's layout in code: a scroll view holding a relative layout, with the
     * HashView on top and the grouped fingerprint text below it. Any exception while building or
     * showing is swallowed, so the sheet simply does not appear.
     */
    fun openDeviceFingerprint(context: Context) {
        try {
            val dialog = BottomSheetDialog(context)
            val fingerprint = Device.fingerprint
            // Passing false means the views are not set as an activity's content; the built root
            // is read from ankoContext.view and given to the dialog further down.
            val ankoContext = AnkoContextImpl(context, context, false)
            ankoContext.apply {
                nestedScrollView {
                    relativeLayout {
                        backgroundColorResource = R.color.colorWhite
                        clipToPadding = false
                        padding = dip(32)
                        val hashView =
                            HashView(context).apply {
                                // The view needs an id because the text view is placed with
                                // below(hashView).
                                id = View.generateViewId()
                                setHash(fingerprint)
                            }
                        hashView.let {
                            addView(it)
                        }
                        textView {
                            id = View.generateViewId()
                            textSize = 16F
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            typeface = Typeface.MONOSPACE
                            // Pairs of characters separated by spaces, every second pair bold, 16 characters per line
                            val spannedText = SpannableStringBuilder()
                            // Trace for "abcdefgh": after each second character a separator
                            // follows, and after each fourth the pair just added gets bold, giving
                            // "ab cd ef gh" with "cd" and "gh" bold. The bold span is set before
                            // the separator is appended, so length-2..length covers exactly that
                            // pair.
                            fingerprint.forEachIndexed { index, it ->
                                spannedText.append(it)

                                if ((index + 1) % 2 == 0) {
                                    if ((index + 1) % 4 == 0) {
                                        spannedText.setSpan(
                                            StyleSpan(Typeface.BOLD),
                                             spannedText.length-2,
                                            spannedText.length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                    // No separator follows the last character. After the 16th
                                    // character a newline is used instead of a space, so each line
                                    // holds eight pairs.
                                    if (index != fingerprint.length - 1) {
                                        spannedText.append(if ((index + 1) % 16 == 0) "\n" else " ")
                                    }
                                }
                            }
                            text = spannedText
                        }.lparams(matchParent, wrapContent) {
                            topMargin = dip(16)
                            below(hashView)
                        }
                    }.lparams(matchParent, wrapContent)
                }
            }
            dialog.setContentView(ankoContext.view)
            dialog.show()
        } catch (ex: Exception) { }
    }

    /**
     * Assigning layoutParams back makes the view request a new layout; changing height alone would
     * not. The view must already have layout params.
     */
    fun setHeight(v: View, h: Int) {
        val lp = v.layoutParams
        lp.height = h
        v.layoutParams = lp
    }

    /**
     * Only horizontal positions are compared. The first view is measured with UNSPECIFIED, so its
     * natural width is used: at x=100 with width 150 its right edge is 250, which overlaps a
     * second view starting at x=240. Either edge being 0 counts as no overlap.
     */
    fun isViewOverlapping(firstView: View, secondView: View): Boolean {
        val firstPosition = IntArray(2)
        val secondPosition = IntArray(2)
        firstView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        firstView.getLocationOnScreen(firstPosition)
        secondView.getLocationOnScreen(secondPosition)
        val firstRight = firstPosition[0] + firstView.measuredWidth
        val secondLeft = secondPosition[0]
        return if (firstRight >= secondLeft && firstRight != 0 && secondLeft != 0) {
            true
        } else false
    }

    /**
     * The call toggles, so it can also hide a keyboard that is already open. SHOW_FORCED keeps it
     * up until it is hidden explicitly.
     */
    fun openKeyboard(context: Context, forced: Boolean = false) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.toggleSoftInput(
            if (forced) InputMethodManager.SHOW_FORCED else InputMethodManager.SHOW_IMPLICIT,
            0
        )
    }

    fun getFullDate(timestamp: Int): String {
        return Dates.formatDate(timestamp)
    }


    /**
     * Gives the visible share of the view's area as a whole percent. A 200x100 view with a visible
     * rect of 200x50 gives 50. A view that is not shown gives 0 without measuring.
     */
    fun getVisiblePercent(v: View) : Int {
        return if (v.isShown) {
            val r = Rect()
            v.getGlobalVisibleRect(r)
            val sVisible = r.width()  * r.height()
            val sTotal = v.width * v.height
            (100 * sVisible / sTotal.toDouble()).toInt()
        } else {
            0
        }
    }

    fun defaultEnterTransition(): Transition {
        // A new instance each call, so callers can change it without affecting others.
        return ChangeBounds().apply {
            duration = 200
        }
    }

    /**
     * Nothing happens without an activity or a focused view. The focused view's window token is
     * needed to hide the keyboard, and its focus is cleared first.
     */
    fun hideKeyboard(activity: Activity?) {
        if(activity != null) {
            val view = activity.currentFocus
            view?.run {
                clearFocus()
                val inputMethodManager = activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager?
                inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }
}
