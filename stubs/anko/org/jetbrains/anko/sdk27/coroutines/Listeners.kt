// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. Listeners whose handlers run as coroutines on the main thread.
package org.jetbrains.anko.sdk27.coroutines

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Starts handler in a new scope on the main thread (at once when already there). */
private fun runOnMain(handler: suspend CoroutineScope.() -> Unit) {
    CoroutineScope(Dispatchers.Main.immediate).launch(block = handler)
}

fun View.onClick(handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> runOnMain { handler(v) } }
}

fun CompoundButton.onCheckedChange(handler: suspend CoroutineScope.(buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> runOnMain { handler(buttonView, isChecked) } }
}

fun View.onFocusChange(handler: suspend CoroutineScope.(v: View, hasFocus: Boolean) -> Unit) {
    setOnFocusChangeListener { v, hasFocus -> runOnMain { handler(v, hasFocus) } }
}

/** Collects the handlers that textChangedListener's init sets; only afterTextChanged is used. */
class __TextWatcher : TextWatcher {
    private var afterTextChanged: (suspend CoroutineScope.(Editable?) -> Unit)? = null

    fun afterTextChanged(listener: suspend CoroutineScope.(Editable?) -> Unit) {
        afterTextChanged = listener
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val handler = afterTextChanged ?: return
        runOnMain { handler(s) }
    }
}

fun TextView.textChangedListener(init: __TextWatcher.() -> Unit) {
    addTextChangedListener(__TextWatcher().apply(init))
}
