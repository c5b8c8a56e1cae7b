/*
 * Base activity that applies the locale from `LocaleManager` to its context and adds a root touch
 * listener while views are created.
 */
package space.pelnerio.ghostly.support

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import space.pelnerio.ghostly.managers.LocaleManager

abstract class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // Resources are then resolved through the context `LocaleManager` returns; the `!!` throws
        // if the system passes a null base.
        super.attachBaseContext(LocaleManager.onAttach(newBase!!))
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        // Root view gets a touch listener that never consumes events
        parent?.rootView?.setOnTouchListener { _, _ -> false }
        return super.onCreateView(parent, name, context, attrs)
    }

}
