package space.pelnerio.ghostly.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View

import org.jetbrains.anko.dip

import space.pelnerio.ghostly.ui.UiComponents

/**
 * A tab badge: the count in a pill at the upper right of the tab's icon, which the view sits
 * centred over. Nothing is drawn while the count is 0.
 */
abstract class CounterView(context: Context) : View(context) {
    private val pill = RectF()

    var count = 0
        set(value) {
            field = value
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(dip(48), dip(48))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count <= 0) return
        val text = count.toString()
        val textWidth = UiComponents.counterTextPaint.measureText(text)
        val height = dip(18).toFloat()
        val width = Math.max(height, textWidth + dip(10))
        // The pill's left edge starts 4dp right of the centre, over the icon's upper right corner.
        val left = this.width / 2f + dip(4)
        val top = this.height / 2f - dip(6) - height
        pill.set(left, top, left + width, top + height)
        canvas.drawRoundRect(pill, height / 2, height / 2, UiComponents.counterBackgroundPaint)
        val fm = UiComponents.counterTextPaint.fontMetrics
        canvas.drawText(text, pill.centerX() - textWidth / 2, pill.centerY() - (fm.ascent + fm.descent) / 2,
            UiComponents.counterTextPaint)
    }
}
