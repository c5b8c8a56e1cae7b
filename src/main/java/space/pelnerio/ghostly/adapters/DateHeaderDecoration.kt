/*
 * Draws date headers as rounded pills over a RecyclerView, using a DateHeaderCallback to learn
 * where sections start and which text each position shows. getItemOffsets reserves offset pixels
 * above each section start. onDrawOver paints a pill into that gap, or pins it at the top when the
 * item has scrolled partly above it.
 */
package space.pelnerio.ghostly.adapters

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.dip
import space.pelnerio.ghostly.ui.UiComponents

class DateHeaderDecoration (private val offset: Int,
                            private var headerCallback: DateHeaderCallback? = null) : RecyclerView.ItemDecoration() {

    private var rectF: RectF = RectF()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        if (headerCallback != null && headerCallback!!.isSection(position))
            outRect.top = offset
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        var previousText: String? = null

        // Children are walked top to bottom. The first one always differs from the null
        // previousText, so the topmost visible item always gets a header; later items get one only
        // when the text changes or a section starts. A failure for one child is logged and that
        // child is skipped.
        for (i in 0 until parent.childCount) {
            try {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                val text = headerCallback?.getHeader(position)
                if (previousText != text || (headerCallback != null && headerCallback!!.isSection(position))) {
                    drawDate(c, child, text!!)
                    previousText = text
                }
            } catch (e: Exception) {
                Log.d("dialog date", e.toString())
            }
        }
    }

    private fun drawDate(canvas: Canvas?, child: View, text: String) {
        if (canvas == null) return
        canvas.save()
        // With offset 60, a child at top 20 draws its header at y 0, pinned; a child at top 200
        // draws it in the reserved band from 140 to 200.
        if (child.top - offset < 0)
            canvas.translate(0f, 0f)
        else
            canvas.translate(0f, child.top.toFloat() - offset)

        val textHeight = UiComponents.getTextPaintHeight(UiComponents.dialogHeaderDateTextPaint)
        val textWidth = UiComponents.dialogHeaderDateTextPaint.measureText(text)

        val textX = canvas.width / 2f
        // Vertical text position inside the band: for offset 60 and text height 20 it is (60 + 10)
        // / 2 = 35.
        val textY = (offset + textHeight / 2f) / 2f

        val smallOffset = offset / 6f

        val rLeft = (canvas.width - textWidth) / 2 - child.context.dip(10)
        val rRight = (canvas.width - textWidth) / 2 + textWidth + child.context.dip(10)
        // The pill spans one sixth to five sixths of the band (10 to 50 for offset 60) and reaches
        // 10dp beyond the text on each side.
        val rBottom = offset.toFloat() / 6f * 5f

        rectF.set(rLeft, smallOffset, rRight, rBottom)

        canvas.drawRoundRect(rectF, child.context.dip(40).toFloat(), child.context.dip(40).toFloat(), UiComponents.dialogHeaderBackgroundPaint)
        canvas.drawText(text, textX, textY, UiComponents.dialogHeaderDateTextPaint)
        canvas.restore()
    }

}
