/*
 * Animation interpolator that moves from 0 to 1 through repeated dips whose depth shrinks toward
 * the end.
 */
package space.pelnerio.ghostly.support

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

class BounceInterpolator : Interpolator {

    private val bounces = 0.45
    private val energy = 1.2

    /**
     * Gives 1 at x = 0 and 0 at x = 1, since -(0 + 1) + 1 = 0, so it scales the bounce amplitude
     * down to nothing.
     */
    private fun getCurveAdjustment(x: Double) = -((2.0 * (1.0 - x) * x * energy) + (x * x)) + 1.0

    override fun getInterpolation(input: Float): Float {
        // At input 0 this yields -|cos 0| · 1 + 1 = 0, and at input 1 the adjustment is 0, giving
        // exactly 1.
        return (-abs(cos((10 * input) * bounces / PI)) * getCurveAdjustment(input.toDouble()) + 1.0).toFloat()
    }

}
