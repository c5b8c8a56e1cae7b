/*
 * Draws a filled, anti-aliased dark grey circle centred in the view's padded content area, as
 * large as the shorter side allows.
 */
package space.pelnerio.ghostly.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class CircleBackgroundView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#333333")
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Nothing is drawn when no canvas is given.
        canvas ?: return

        // For example, a 120x80 view with 10 px padding on each side has 100x60 content. That
        // gives radius 30 and centre (60, 40). Integer division drops half a pixel on odd sizes.
        val contentWidth = width - (paddingLeft + paddingRight)
        val contentHeight = height - (paddingTop + paddingBottom)

        // Radius is the minimum of width and height, divided by 2
        val radius = (minOf(contentWidth, contentHeight) / 2)

        // Calculate the center coordinates
        val centerX = (paddingLeft + contentWidth / 2).toFloat()
        val centerY = (paddingTop + contentHeight / 2).toFloat()

        // Draw the circle
        canvas.drawCircle(centerX, centerY, radius.toFloat(), paint)
    }
}
