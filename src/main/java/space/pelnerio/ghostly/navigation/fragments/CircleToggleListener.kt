package space.pelnerio.ghostly.navigation.fragments

import android.animation.Animator
import android.view.View

class CircleToggleListener(
        private val hide: Boolean,
        private val show: Boolean,
        private val view: View
) : Animator.AnimatorListener {

    private var cancelled = false

    override fun onAnimationRepeat(animation: Animator?) {

    }

    /**
     * Only a pure hide (hide set, show unset) removes the view once the animation ends, unless a
     * later toggle cancelled it.
     */
    override fun onAnimationEnd(animation: Animator?) {
        if (hide && !show && !cancelled) {
            view.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
        cancelled = true
    }

    override fun onAnimationStart(animation: Animator?) {

    }
}
