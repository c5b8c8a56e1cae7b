// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. The CardView builder.
package org.jetbrains.anko.cardview.v7

import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

open class _CardView(ctx: Context) : CardView(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

inline fun ViewManager.cardView(init: _CardView.() -> Unit = {}): _CardView = ankoView({ _CardView(it) }, 0, init)
