/*
 * Base for stacked screens that a BaseHostActivity shows, each built as two views: an action bar
 * and a content view. onCreate stores the host and builds both views with new ids and MATCH_PARENT
 * params. It also adds a bottom margin of the host's navigationHeight, unless the fragment
 * overlaps the navigation or the caller forces overlap; the content view gets
 * UiComponents.colorBackground. clearViews reverses this: onDestroy, then detaching both views,
 * then dropping every reference and resetting isCreated. The open helpers forward to the host and
 * do nothing while parentActivity is null.
 */
package space.pelnerio.ghostly.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import space.pelnerio.ghostly.ui.UiComponents

abstract class BaseFragment(private var bundle: Bundle? = null) {

    var parentActivity: BaseHostActivity? = null
    val activity: BaseHostActivity? get() = parentActivity
    open val tag: String? get() = null
    open fun getUniqueId(): String? = null
    var isCreated = false
        private set
    var isDismissed = false
        private set
    /**
     * Set to true only in onCreate, and clearViews never resets it, so a fragment once created
     * with forced overlap also skips the margin when it is created again.
     */
    private var isOverlappingFragment = false

    /**
     * False while detached, because a null parentActivity falls through to the elvis default.
     */
    val isLastFragment: Boolean get() = parentActivity?.fragmentIsLast(this) ?: false

    var actionBarColor: Int? = null

    abstract fun onCreateView(context: Context): View
    abstract fun onCreateActionBar(context: Context): View

    private var fragmentView: View? = null
    val view: View? get() = fragmentView

    private var actionBarView: View? = null
    val actionBar: View? get() = actionBarView

    open fun isSwipeBackEnabled(): Boolean = true

    open fun onFragmentAnimationEnd() {}

    open fun isRootFragment(): Boolean = false

    open fun isRecyclerViewBasedFragment(): Boolean = false

    fun onCreate(context: BaseHostActivity, forceOverlappingNavigation: Boolean = false) {
        parentActivity = context
        val actionBarView = onCreateActionBar(context)
        // New ids are made on every onCreate, so ids from an earlier creation are not reused.
        actionBarView.id = View.generateViewId()
        actionBarView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        this.actionBarView = actionBarView

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        if (!isNavigationOverlapping() && !forceOverlappingNavigation) {
            // dip turns navigationHeight from dp into pixels for the screen density; for example,
            // 56 at density 2.0 gives a 112 px margin that keeps the content above the navigation.
            params.bottomMargin = context.dip(context.navigationHeight)
        } else {
            // Reached when the subclass reports overlap or the caller forces it, so the content
            // fills the full height.
            isOverlappingFragment = true
        }
        val fragmentView = onCreateView(context)
        fragmentView.id = View.generateViewId()
        fragmentView.backgroundColor = UiComponents.colorBackground
        fragmentView.layoutParams = params
        this.fragmentView = fragmentView
        isCreated = true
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

    open fun isNavigationOverlapping(): Boolean {
        return isOverlappingFragment
    }

    open fun onViewCreated(){

    }

    open fun onReopen(){

    }

    fun closeFragment() {
        parentActivity?.closeFragment(this)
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
                Log.d("removeFragment", e.toString())
            }
        }
        // The action bar is detached on its own, because it may sit in a different parent from the
        // content view.
        if (actionBarView != null) {
            try {
                val parent = actionBarView?.parent
                if (parent != null) {
                    (parent as? ViewGroup)?.removeView(actionBarView)
                }
            } catch (e: Exception) {
                Log.d("removeActionBar", e.toString())
            }
        }
        fragmentView = null
        parentActivity = null
        actionBarView = null
        bundle = null
        // isDismissed and isOverlappingFragment are left as they were.
        isCreated = false
    }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

    }

    open fun getContentView(): View? = null

    fun openBottomFragment(fragment: BaseBottomFragment, closeCurrent: Boolean = false){
        // Like openFragment below, this does nothing before onCreate or after clearViews, because
        // parentActivity is then null.
        parentActivity?.openBottomFragment(fragment, closeCurrent)
    }

    fun openFragment(fragment: BaseFragment, closeCurrent: Boolean = false){
        parentActivity?.openFragment(fragment, closeCurrent)
    }

    // Opens the gallery picker, if some app can handle it
    fun requestImageFromGallery(requestCode: Int){
        parentActivity?.apply {
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }.apply {
                // resolveActivity returns null when no installed app handles the pick intent, and
                // then the call does nothing, with no error and no request started.
                if (resolveActivity(packageManager) != null) {
                    startActivityForResult(this, requestCode)
                }
            }
        }
    }

}
