/*
 * Swaps a TextView's text in two phases: the driving animator slides the view towards distance
 * while fading it out; at that point the new text and colour are set, and a second 100 ms animator
 * slides it back to 0 while fading in.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.animation.ValueAnimator
import android.widget.TextView
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import org.jetbrains.anko.setTextColorResource
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.ui.UiComponents
import kotlin.math.abs

class TextChangeAnimatorListener(
        private val textView: TextView,
        private val distance: Float,
        private val text: String) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val v = animation.animatedValue as Float

        textView.translationY = v
        // Alpha is |distance − v| / distance: for distance 20, v = 0 gives 1, v = 10 gives 0.5 and
        // v = 20 gives 0.
        textView.alpha = abs(distance - v) / distance
        // The swap runs only on an update whose value equals distance exactly.
        if (v == distance) {

            // The typing string is drawn in the action colour; any other text is drawn in
            // colorBlack90.
            val color: Int = if (text == UiComponents.stringTyping) {
                R.color.colorAction
            } else {
                R.color.colorBlack90
            }
            textView.setTextColorResource(color)
            textView.text = text


            val animatorTo = ValueAnimator.ofFloat(distance, 0f)
            animatorTo.apply {
                interpolator = LinearOutSlowInInterpolator()
                duration = 100
                addUpdateListener { updatedAnimation ->
                    val vv = updatedAnimation.animatedValue as Float
                    textView.translationY = vv
                    textView.alpha = abs(distance - vv) / distance
                }
            }.start()
        }
    }
}
