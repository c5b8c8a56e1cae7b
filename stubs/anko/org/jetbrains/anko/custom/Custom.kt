// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. The one view builder that every other builder goes through.
package org.jetbrains.anko.custom

import android.app.Activity
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

@PublishedApi
internal fun themedContext(ctx: Context, theme: Int): Context =
    if (theme == 0) ctx else ContextThemeWrapper(ctx, theme)

@PublishedApi
internal val ViewManager.parentContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw IllegalArgumentException("Views can't be built in $this")
    }

/** Adds a built view to its parent: a ViewGroup keeps or makes its layout params, an AnkoContext takes it as its root. */
@PublishedApi
internal fun ViewManager.addBuiltView(view: View) {
    if (this is ViewGroup) addView(view) else addView(view, view.layoutParams)
}

/** Creates a view with factory (in theme, unless 0), runs init on it, adds it to this parent and returns it. */
inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T {
    val view = factory(themedContext(parentContext, theme))
    view.init()
    addBuiltView(view)
    return view
}

/** The same for an Activity: the view becomes its content view. */
inline fun <T : View> Activity.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T {
    val view = factory(themedContext(this, theme))
    view.init()
    setContentView(view)
    return view
}
