/*
 * Interface for a view that can take a bounce translation and expose or cancel its
 * `ValueAnimator`.
 */
package space.pelnerio.ghostly.support

import android.animation.ValueAnimator

interface BounceView {

  fun setBounceTranslate(translate: Float)

  fun getAnimator(): ValueAnimator

  fun cancelAnimation()

}
