/*
 * A FrameLayout that takes touch events away from its children once a rightward swipe is
 * recognised, unless its SwipeInterface reports that swiping is not allowed.
 */
package space.pelnerio.ghostly.navigation.views

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

import kotlin.math.abs

import org.jetbrains.anko.dip

class SwipeLayout(context: Context) : FrameLayout(context) {

    var startX: Float = 0f
    var startY: Float = 0f

    var swipeInterface: SwipeInterface? = null

    // Intercepts mostly horizontal swipes to the right longer than 16dp
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev?.also {
            // With no swipeInterface set, swipes are always allowed.
            if ((swipeInterface == null) || (swipeInterface != null && swipeInterface?.isCanSwipe() == true)) {
                    when (it.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            startX = it.rawX
                            startY = it.rawY
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val diffX = it.rawX - startX
                            // At density 2, 16dp is 32px. A move from (100,200) to (160,220) gives
                            // diffX 60 > 32, and 60 > 20 vertically, so the swipe is intercepted.
                            if (diffX > context.dip(16) && abs(startX - it.rawX) > abs(startY - it.rawY)) {
                                return true
                            }

                        }
                    }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }
}
