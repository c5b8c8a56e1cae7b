// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. View builders: each creates its view, runs init, adds it to its parent
// and returns it; the themed ones build it in their theme.
package org.jetbrains.anko

import android.app.Activity
import android.view.View
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView({ View(it) }, 0, init)
inline fun ViewManager.space(init: Space.() -> Unit = {}): Space = ankoView({ Space(it) }, 0, init)

/** text is a string resource (0: none); theme a style to build the view in (0: none). */
inline fun ViewManager.textView(text: Int = 0, theme: Int = 0, init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it) }, theme) {
        // A text of 0 leaves the text unset here; Anko's textView(text) has no such default and
        // hands any value to setText, where 0 fails the resource lookup.
        if (text != 0) setText(text)
        init()
    }

inline fun ViewManager.themedTextView(theme: Int, init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it) }, theme, init)

inline fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView({ EditText(it) }, 0, init)
inline fun ViewManager.themedEditText(theme: Int, init: EditText.() -> Unit = {}): EditText =
    ankoView({ EditText(it) }, theme, init)

inline fun ViewManager.button(init: Button.() -> Unit = {}): Button = ankoView({ Button(it) }, 0, init)
inline fun ViewManager.button(text: Int, init: Button.() -> Unit = {}): Button =
    ankoView({ Button(it) }, 0) {
        setText(text)
        init()
    }

inline fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView = ankoView({ ImageView(it) }, 0, init)
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}): ImageView =
    ankoView({ ImageView(it) }, 0) {
        setImageResource(imageResource)
        init()
    }

inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit = {}): ProgressBar = ankoView({ ProgressBar(it) }, 0, init)
inline fun ViewManager.spinner(init: Spinner.() -> Unit = {}): Spinner = ankoView({ Spinner(it) }, 0, init)
inline fun ViewManager.`switch`(init: Switch.() -> Unit = {}): Switch = ankoView({ Switch(it) }, 0, init)
inline fun ViewManager.webView(init: WebView.() -> Unit = {}): WebView = ankoView({ WebView(it) }, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    ankoView({ _LinearLayout(it) }, 0, init)
inline fun ViewManager.themedLinearLayout(theme: Int, init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    ankoView({ _LinearLayout(it) }, theme, init)
inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)

inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout =
    ankoView({ _FrameLayout(it) }, 0, init)
inline fun Activity.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout =
    ankoView({ _FrameLayout(it) }, 0, init)

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout =
    ankoView({ _RelativeLayout(it) }, 0, init)
inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout =
    ankoView({ _RelativeLayout(it) }, 0, init)
inline fun ViewManager.themedRelativeLayout(theme: Int, init: _RelativeLayout.() -> Unit = {}): _RelativeLayout =
    ankoView({ _RelativeLayout(it) }, theme, init)

inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit = {}): _ScrollView =
    ankoView({ _ScrollView(it) }, 0, init)
