/*
 * Draws the indent guides for a nested comment: one 1dp vertical line per nesting level, spaced
 * 16dp apart and running the full height of the view. Setting deep triggers a new layout and a
 * redraw, because the view's width depends on it. For example, deep = 3 draws lines at 0, 16 and
 * 32dp and gives a width of 49dp.
 */
package space.pelnerio.ghostly.items

import android.content.Context
import android.graphics.Canvas
import android.view.View

import org.jetbrains.anko.dip

import space.pelnerio.ghostly.ui.UiComponents

class CommentTreeView(context: Context) : View(context) {
    var deep: Int = 0
        set(value) {
            field = value

            requestLayout()
            invalidate()
        }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.let {
            if (deep > 0) {
                // One thin vertical line per nesting level
                for (i in 0 until deep) {
                    it.drawRect(
                        (i * context.dip(16)).toFloat(),
                        0f,
                        (i * context.dip(16)).toFloat() + context.dip(1),
                        height.toFloat(),
                        UiComponents.borderFillPaint
                    )
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The height is at least 48dp, or the height from the parent's spec if that is larger.
        setMeasuredDimension(
            deep * context.dip(16) + if (deep > 0) context.dip(1) else 0,
            Math.max(context.dip(48), MeasureSpec.getSize(heightMeasureSpec))
        )
    }
}
