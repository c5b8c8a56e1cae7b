/*
 * Draws a 64-character hex hash as a square picture: a blue background, a faint ghost icon, and an
 * 8-by-8 grid of white cells whose opacity comes from the hash digits. setHash and setCornerRadius
 * store state and trigger redraws, while onDraw draws nothing until a valid hash is set.
 * Everything is clipped to a path built from the view bounds and the corner radius.
 */
package space.pelnerio.ghostly.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat

import org.jetbrains.anko.dip

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.ui.UiComponents

class HashView(context: Context): View(context) {

    private val ghostIcon = ContextCompat.getDrawable(context, R.drawable.ic_ghost)
    private val paint = Paint()

    private var hash: String? = null
    /**
     * Corner radius in dp, converted with dip() at draw time. setCornerRadius accepts only values
     * from 1 to 63.
     */
    private var cornerRadius = 16

    private val innerPath = Path()
    private val innerRectF = RectF()

    init {
        ghostIcon?.colorFilter = PorterDuffColorFilter(Color.argb(50, 200, 200, 200), PorterDuff.Mode.SRC_IN)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val localHash = hash ?: return
        canvas ?: return

        innerRectF.set(0f, 0f, width.toFloat(), height.toFloat())
        UiComponents.buildPath(innerPath, innerRectF, context.dip(cornerRadius))
        canvas.clipPath(innerPath)


        // The 64 digits over 8 columns give 8 rows, and onMeasure makes height equal width, so the
        // grid fills the square. For example, a width of 200 gives 25 px cells.
        val cellSize = width / 8

        paint.color = Color.argb(255, 40, 130, 180)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        // The icon is centered at 85% of the width: a width of 200 gives size 170 and offset 15.
        val ghostSize = (width * 0.85f).toInt()
        val ghostOffset = (width - ghostSize) / 2
        ghostIcon?.setBounds(ghostOffset, ghostOffset, ghostOffset + ghostSize, ghostOffset + ghostSize)
        ghostIcon?.draw(canvas)

        // Each hex digit becomes one cell of an 8-column grid, its value setting the cell's opacity
        for (i in 0 until localHash.length) {
            val left = (i % 8) * cellSize
            val top = (i / 8) * cellSize
            // The digit value times 16 is the alpha, so '0' gives a transparent cell and 'f' gives
            // 240. Index 13 lands at column 5, row 1.
            paint.color = Color.argb(16 * Character.digit(localHash[i], 16), 255, 255, 255)
            canvas.drawRect(0f + left, 0f + top, 0f + left + cellSize, 0f + top + cellSize, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredWidth)
    }

    fun setHash(hash: String?){
        hash ?: return
        if (hash.length != 64) return
        this.hash = hash
        requestLayout()
        invalidate()
    }

    fun setCornerRadius(radius: Int){
        if (radius in 1..63){
            cornerRadius = radius
            if (this.hash != null)
                invalidate()
        }
    }
}
