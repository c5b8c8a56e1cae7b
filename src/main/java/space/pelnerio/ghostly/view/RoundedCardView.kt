package space.pelnerio.ghostly.view

import android.content.Context
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.ui.UiComponents

/**
 * A card with rounded corners that clip its content, such as an article's cover photo, and a
 * pressed state drawn over it.
 */
class RoundedCardView(context: Context) : FrameLayout(context) {
    init {
        backgroundColor = ContextCompat.getColor(context, R.color.colorCardBackground)
        elevation = dip(2).toFloat()
        UiComponents.setRoundedOutlineProvider(this, dip(12).toFloat())
        UiComponents.makeClickable(this, foreground = true)
    }
}
