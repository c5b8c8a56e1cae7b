/*
 * Manages the life of a panel that a BaseHostActivity shows at the bottom of its screen. onCreate
 * stores the host, builds the subclass view, gives it the host's default background, and sets
 * full-width, content-height params with bottom gravity. A subclass can change those params in
 * onSettingRootLayoutParams before they are applied. clearViews undoes onCreate: it calls
 * onDestroy, detaches the view and drops the host, view and bundle, so view stays null until
 * onCreate runs. closeFragment passes the close request to the host.
 */
package space.pelnerio.ghostly.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.jetbrains.anko.backgroundColor

abstract class BaseBottomFragment(private var bundle: Bundle? = null) {

    private var parentActivity: BaseHostActivity? = null
    val activity: BaseHostActivity? get() = parentActivity
    open val tag: String? get() = null
    var isCreated = false
        private set
    var isDismissed = false
        private set

    abstract fun onCreateView(context: Context): View

    private var fragmentView: View? = null
    val view: View? get() = fragmentView

    fun onCreate(context: BaseHostActivity) {
        parentActivity = context
        val fragmentView = onCreateView(context)
        fragmentView.backgroundColor = context.defaultBackgroundColor
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        }
        // The hook runs before the params are assigned to the view, so a subclass can change the
        // size, margins or even the BOTTOM gravity.
        onSettingRootLayoutParams(context, params)
        fragmentView.layoutParams = params
        this.fragmentView = fragmentView
        isCreated = true
    }

    open fun onSettingRootLayoutParams(context: Context, params: FrameLayout.LayoutParams){

    }

    fun dismissCreate() {
        isDismissed = true
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    open fun onDestroy() {

    }

    open fun onBackPressed(): Boolean {
        return true
    }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

    }

    open fun onViewCreated(){

    }

    fun closeFragment() {
        // Before onCreate or after clearViews the host is null, so nothing happens.
        parentActivity?.closeBottomFragment(this)
    }

    fun clearViews() {
        onDestroy()
        if (fragmentView != null) {
            try {
                val parent = fragmentView?.parent
                if (parent != null) {
                    (parent as? ViewGroup)?.removeView(fragmentView)
                }
            } catch (e: Exception) {
                // A failure to detach is only logged, so the references below are still cleared.
                Log.d("removeFragment", e.toString())
            }
        }
        parentActivity = null
        fragmentView = null
        bundle = null
        isCreated = false
    }

}
