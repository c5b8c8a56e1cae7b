package space.pelnerio.ghostly.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * A photo fitted to the view that can be pinched or double-tapped to zoom and dragged while
 * zoomed. At its fitted size a drag moves the whole photo: let go far enough from its place and
 * it is flung out (onBoundsCallback), else it returns (onResetCallback); onTranslateCallback
 * follows the drag.
 */
class ZoomImageView(context: Context) : ImageView(context) {
    /** offsetX is the photo's horizontal shift reversed, top its top edge now, distanceX the shift's size. */
    var onBoundsCallback: ((offsetX: Float, top: Float, distanceX: Float, imageHeight: Float) -> Unit)? = null
    var onTranslateCallback: ((top: Float, imageHeight: Float) -> Unit)? = null
    var onResetCallback: (() -> Unit)? = null

    private val fitMatrix = Matrix()
    private val drawMatrix = Matrix()
    private val rect = RectF()
    private var zoom = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (zoom > 1f) fit() else zoomBy(2.5f, e.x, e.y)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    private fun imageRect(): RectF {
        val d = drawable
        rect.set(0f, 0f, d?.intrinsicWidth?.toFloat() ?: 0f, d?.intrinsicHeight?.toFloat() ?: 0f)
        drawMatrix.mapRect(rect)
        return rect
    }

    private fun fit() {
        val d = drawable
        fitMatrix.reset()
        if (d != null && d.intrinsicWidth > 0 && d.intrinsicHeight > 0 && width > 0 && height > 0) {
            fitMatrix.setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        }
        drawMatrix.set(fitMatrix)
        zoom = 1f
        imageMatrix = drawMatrix
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        val target = Math.max(1f, Math.min(4f, zoom * factor))
        drawMatrix.postScale(target / zoom, target / zoom, focusX, focusY)
        zoom = target
        if (zoom == 1f) fit() else keepInside()
    }

    /** A zoomed photo may not leave a gap at an edge it overhangs, and stays centred on an axis it doesn't fill. */
    private fun keepInside() {
        val r = imageRect()
        val dx = when {
            r.width() <= width -> width / 2f - r.centerX()
            r.left > 0 -> -r.left
            r.right < width -> width - r.right
            else -> 0f
        }
        val dy = when {
            r.height() <= height -> height / 2f - r.centerY()
            r.top > 0 -> -r.top
            r.bottom < height -> height - r.bottom
            else -> 0f
        }
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger that stays down takes over the drag from where it is.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                drawMatrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                if (zoom > 1f) {
                    keepInside()
                } else {
                    imageMatrix = drawMatrix
                    val r = imageRect()
                    onTranslateCallback?.invoke(r.top, r.height())
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (zoom <= 1f) {
                val r = imageRect()
                val fitted = RectF(0f, 0f, drawable?.intrinsicWidth?.toFloat() ?: 0f, drawable?.intrinsicHeight?.toFloat() ?: 0f)
                fitMatrix.mapRect(fitted)
                val shiftX = r.left - fitted.left
                // A sixth of the view's height away from its place flings the photo out.
                if (event.actionMasked == MotionEvent.ACTION_UP && Math.abs(r.top - fitted.top) > height / 6f) {
                    onBoundsCallback?.invoke(-shiftX, r.top, Math.abs(shiftX), r.height())
                } else {
                    fit()
                    onResetCallback?.invoke()
                }
            }
        }
        return true
    }
}
