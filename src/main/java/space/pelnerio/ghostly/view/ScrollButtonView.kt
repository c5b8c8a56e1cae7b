package space.pelnerio.ghostly.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View

import androidx.core.content.ContextCompat

import org.jetbrains.anko.dip

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.ui.UiComponents

/**
 * The round button that scrolls a chat down to its newest message: a filled circle with a border
 * and a downward arrow, centred in the view.
 */
class ScrollButtonView(context: Context) : View(context) {
    private val arrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down_black_24dp)?.mutate()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        arrow?.colorFilter = PorterDuffColorFilter(UiComponents.colorBlack70, PorterDuff.Mode.SRC_IN)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = dip(1).toFloat()
        borderPaint.color = UiComponents.colorDelimiter
        UiComponents.makeClickable(this, true)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A 40dp circle in the middle of the view, so the rest of it is touch area.
        val radius = Math.min(dip(20), Math.min(width, height) / 2 - dip(1)).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, radius, UiComponents.backgroundPaint)
        canvas.drawCircle(cx, cy, radius, borderPaint)
        val half = (radius * 0.7f).toInt()
        arrow?.setBounds(cx.toInt() - half, cy.toInt() - half, cx.toInt() + half, cy.toInt() + half)
        arrow?.draw(canvas)
    }
}
