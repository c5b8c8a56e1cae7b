/*
 * When the chat list can no longer scroll down, this sets blockScroll on the DialogFragment and
 * slides the scroll-down button 300dp down, out of view.
 */
package space.pelnerio.ghostly.navigation.fragments

import androidx.recyclerview.widget.RecyclerView

import org.jetbrains.anko.dip
import org.jetbrains.anko.recyclerview.v7._RecyclerView

internal class ScrollDownButtonScrollListener(private val listRecycler: _RecyclerView, private val fragment: DialogFragment) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (!recyclerView.canScrollVertically(1)) {
            fragment.blockScroll = true
            // The button is animated only if it is not already at 300dp, so repeated scroll events
            // at the bottom don't restart the animation.
            if (fragment.buttonScrollDown.translationY != listRecycler.context.dip(300).toFloat()) {
                fragment.buttonScrollDown.animate().translationY(listRecycler.context.dip(300).toFloat()).setDuration(100).start()
            }
        }
    }
}
