/*
 * A FrameLayout that draws a one-pixel delimiter along its bottom edge and reserves that pixel
 * with bottom padding.
 */
package space.pelnerio.ghostly.navigation.views

import android.content.Context
import android.graphics.Canvas
import android.widget.FrameLayout

import org.jetbrains.anko.bottomPadding

import space.pelnerio.ghostly.ui.UiComponents

class ActionBar(context: Context) : FrameLayout(context) {

    init {
        // Without this, FrameLayout skips onDraw and the line never appears.
        setWillNotDraw(false)
        bottomPadding = 1
        clipToPadding = false
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawRect(0f, height - 1f, width.toFloat(), height.toFloat(), UiComponents.delimiterPaint)
    }
}
