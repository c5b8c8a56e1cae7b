// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. The SwitchCompat builder.
package org.jetbrains.anko.appcompat.v7

import android.view.ViewManager
import androidx.appcompat.widget.SwitchCompat
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.switchCompat(init: SwitchCompat.() -> Unit = {}): SwitchCompat =
    ankoView({ SwitchCompat(it) }, 0, init)
