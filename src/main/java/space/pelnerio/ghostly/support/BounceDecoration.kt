package space.pelnerio.ghostly.support

import android.graphics.Canvas

import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the rows that are BounceViews trail behind a scroll and spring back: while the list moves,
 * each row is shifted against the last scroll step, rows further from the top a little more, and
 * eases back to its place with a BounceInterpolator once the list stops.
 */
class BounceDecoration(private val parentView: BounceParentView) : RecyclerView.ItemDecoration() {
    private val interpolator = BounceInterpolator()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val scroll = parentView.getLastScroll()
        if (scroll == 0 || parent.scrollState == RecyclerView.SCROLL_STATE_IDLE || parent.height == 0) return
        val maxShift = 24 * parent.resources.displayMetrics.density
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child !is BounceView) continue
            val share = 0.5f + 0.5f * child.top.coerceAtLeast(0) / parent.height
            val shift = (-scroll * share).coerceIn(-maxShift, maxShift)
            child.cancelAnimation()
            child.setBounceTranslate(shift)
            child.getAnimator().apply {
                setFloatValues(shift, 0f)
                duration = 400
                interpolator = this@BounceDecoration.interpolator
                removeAllUpdateListeners()
                addUpdateListener { child.setBounceTranslate(it.animatedValue as Float) }
                start()
            }
        }
    }
}
