package space.pelnerio.ghostly.navigation.fragments

import android.animation.Animator
import android.view.View

class CircleToggleListener(
        private val hide: Boolean,
        private val show: Boolean,
        private val view: View
) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator?) {

    }

    /**
     * Only a pure hide (hide set, show unset) removes the view once the animation ends.
     */
    override fun onAnimationEnd(animation: Animator?) {
        if (hide && !show) {
            view.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator?) {

    }

    override fun onAnimationStart(animation: Animator?) {

    }
}
