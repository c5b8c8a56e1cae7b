/*
 * Shows or hides the DialogFragment's scroll-down button from the vertical direction of each touch
 * gesture on the chat list. ACTION_DOWN stores the start point on the fragment and clears
 * blockScroll. ACTION_UP compares the end Y with the stored start, unless
 * ScrollDownButtonScrollListener has set blockScroll by reaching the bottom.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.view.MotionEvent
import android.view.View

import org.jetbrains.anko.dip
import org.jetbrains.anko.recyclerview.v7._RecyclerView

internal class ScrollDownButtonTouchListener(private val recyclerView: _RecyclerView, private val fragment: DialogFragment) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                fragment.lastChatY = event.rawY
                fragment.lastChatX = event.rawX
                fragment.blockScroll = false
            }
            MotionEvent.ACTION_UP -> {
                if (!fragment.blockScroll) {
                    // If the finger moved down (rawY grew, e.g. 400 to 600), a shown button at 0
                    // is hidden to 300dp. Otherwise a hidden button returns to 0, but only if the
                    // list can still scroll further down.
                    if (fragment.lastChatY < event.rawY) {
                        if (fragment.buttonScrollDown.translationY == recyclerView.context.dip(0).toFloat())
                            fragment.buttonScrollDown.animate().translationY(recyclerView.context.dip(300).toFloat()).setDuration(200).start()
                    } else {
                        if (fragment.buttonScrollDown.translationY == recyclerView.context.dip(300).toFloat() && fragment.chatMessages.canScrollVertically(1))
                            fragment.buttonScrollDown.animate().translationY(recyclerView.context.dip(0).toFloat()).setDuration(200).start()
                    }
                }
            }
        }
        // The event is passed to the view's own touch handling and that result is returned, so the
        // list still scrolls normally.
        return view.onTouchEvent(event)
    }
}
