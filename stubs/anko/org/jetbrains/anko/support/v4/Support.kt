// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. A view tree for a Fragment, and the NestedScrollView and
// SwipeRefreshLayout builders.
package org.jetbrains.anko.support.v4

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

/**
 * Views are built in requireContext() here, which throws IllegalStateException while the fragment
 * is detached; Anko builds them in the fragment's activity instead.
 */
inline fun Fragment.UI(init: AnkoContext<Fragment>.() -> Unit): AnkoContext<Fragment> =
    AnkoContext.create(requireContext(), this).apply(init)

open class _NestedScrollView(ctx: Context) : NestedScrollView(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _SwipeRefreshLayout(ctx: Context) : SwipeRefreshLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: ViewGroup.MarginLayoutParams.() -> Unit = {}): T {
        layoutParams = ViewGroup.MarginLayoutParams(width, height).apply(init)
        return this
    }
}

inline fun ViewManager.nestedScrollView(init: _NestedScrollView.() -> Unit = {}): _NestedScrollView =
    ankoView({ _NestedScrollView(it) }, 0, init)

inline fun ViewManager.swipeRefreshLayout(init: _SwipeRefreshLayout.() -> Unit = {}): _SwipeRefreshLayout =
    ankoView({ _SwipeRefreshLayout(it) }, 0, init)
