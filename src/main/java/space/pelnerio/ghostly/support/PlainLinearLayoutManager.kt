package space.pelnerio.ghostly.support

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical LinearLayoutManager without predictive item animations: the chat list changes
 * whenever the store does, and its rows simply take their new places.
 */
class PlainLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    override fun supportsPredictiveItemAnimations() = false
}
