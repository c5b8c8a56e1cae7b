// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. A view tree built for a Context (or a Fragment, see support.v4).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

/** A parent for one root view, which the builders called on it create. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) = throw UnsupportedOperationException()
    override fun removeView(view: View) = throw UnsupportedOperationException()

    companion object {
        fun create(ctx: Context, setContentView: Boolean = false): AnkoContext<Context> =
            AnkoContextImpl(ctx, ctx, setContentView)

        fun <T> create(ctx: Context, owner: T, setContentView: Boolean = false): AnkoContext<T> =
            AnkoContextImpl(ctx, owner, setContentView)
    }
}

open class AnkoContextImpl<T>(
    override val ctx: Context,
    override val owner: T,
    private val setContentView: Boolean
) : AnkoContext<T> {
    private var root: View? = null

    override val view: View
        get() = root ?: throw IllegalStateException("No view was built in this AnkoContext")

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        if (root != null) throw IllegalStateException("This AnkoContext already holds a view")
        root = view
        if (params != null) view.layoutParams = params
        if (setContentView) (ctx as Activity).setContentView(view)
    }
}

/** Something that builds its view for an owner of type T. */
interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

inline fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> =
    AnkoContext.create(this).apply(init)
