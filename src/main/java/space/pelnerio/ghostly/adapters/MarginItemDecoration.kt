package space.pelnerio.ghostly.adapters

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves marginSize pixels after each item of a horizontal list, so the cards stand apart and the
 * last one keeps a gap to the edge.
 */
class MarginItemDecoration(private val marginSize: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = marginSize
    }
}
