package space.pelnerio.ghostly.navigation

import android.content.Context

object UiHelpers {
    /**
     * The width of the screen in pixels, in the current orientation.
     */
    fun getDisplayWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
