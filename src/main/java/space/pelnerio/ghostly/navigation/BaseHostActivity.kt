/*
 * Runs screen navigation inside a single activity, with a stack of full-screen fragments that
 * slide in, slide out and can be swiped back, plus a separate stack of bottom sheets that slide up
 * over a dimmed container. openFragment and attachFragment push screens, while detachLastFragment,
 * animateToHide and the swipe listener pop them. syncFragmentVisibility puts every view into its
 * resting state after a full-screen transition. The isProcessAttachNow flag is set when any
 * transition starts and cleared only by syncFragmentVisibility or when a bottom-sheet animation
 * ends, so navigation calls made in between are dropped. animateElements turns a 0..1 progress
 * value into offsets and alphas, and both the animators and the swipe gesture use it.
 */
package space.pelnerio.ghostly.navigation

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.verticalPadding
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.LocaleManager
import space.pelnerio.ghostly.navigation.views.ActionBar
import space.pelnerio.ghostly.navigation.views.SwipeInterface
import space.pelnerio.ghostly.navigation.views.SwipeLayout
import space.pelnerio.ghostly.support.UiHandlers
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.VerticalShadowView

abstract class BaseHostActivity : AppCompatActivity(), SwipeInterface {
    /**
     * Root fragments keyed by their tag. They are kept when the stack is reset, so reopening a tag
     * reuses the same instance and calls onReopen instead of onViewCreated.
     */
    private val rootFragments: HashMap<String, BaseFragment> = HashMap<String, BaseFragment>()
    /**
     * The last element is the visible screen. The element before it is the one revealed while
     * swiping or hiding, and syncFragmentVisibility sets it to GONE while it is covered.
     */
    private val fragmentsStack: ArrayList<BaseFragment> = ArrayList<BaseFragment>()
    /**
     * Bottom sheets, last one on top. While this stack is non-empty, the swipe gesture is disabled
     * and back presses go to the top sheet first.
     */
    private val bottomFragmentsStack: ArrayList<BaseBottomFragment> = ArrayList<BaseBottomFragment>()

    private lateinit var rootActivityView: SwipeLayout
    private lateinit var actionBarView: ActionBar
    private lateinit var navigationView: FrameLayout
    private lateinit var backButtonView: ImageView
    private lateinit var contentView: FrameLayout
    private lateinit var contentViewShadow: VerticalShadowView
    /**
     * Created by openBottomFragment for the first sheet. It is removed and set back to null when
     * the last sheet is detached.
     */
    private var bottomFragmentsContainer: FrameLayout? = null

    /**
     * Transition guard. openFragment, attachFragment, openBottomFragment, both detach methods and
     * the swipe listener all do nothing while it is true.
     */
    private var isProcessAttachNow = false
    private var isNeedToAnimateBackButton = false
    /**
     * -1 is a sentinel meaning no drag is in progress. The first ACTION_MOVE records the start,
     * and ACTION_UP or ACTION_CANCEL resets it.
     */
    private var swipeStartX = -1f
    private val showInterpolator: DecelerateInterpolator = DecelerateInterpolator()

    /**
     * Starts as true and only becomes false after onResume, so getActiveFragment returns null
     * until the activity has resumed.
     */
    var isPaused = true
        private set
    /**
     * When this returns false, onCreate finishes the activity before any layout is built.
     */
    open val isCanCreate: Boolean
        get() = true

    /**
     * Hook order in onCreate: this runs before the layout exists, buildNavigationBar runs while it
     * is built, and onCreated runs after setContentView.
     */
    open fun onPreCreateBaseLayout(savedInstanceState: Bundle?) {}
    open fun buildNavigationBar(): View? = null
    open fun onCreated() {}

    /**
     * Given in dp and converted with dip() when the layout is built. They size the action bar, the
     * back button, the content top margin and the navigation strip.
     */
    abstract val actionBarHeight: Int
    abstract val navigationHeight: Int
    abstract val defaultBackgroundColor: Int

    fun getActiveFragment(): BaseFragment? =
            if (!isPaused && fragmentsStack.size > 0)
                fragmentsStack.last()
            else
                null

    /**
     * translation is a fraction of the action bar width: 0 means the top fragment is at rest, 1
     * means it is fully off to the right. For example, with a width of 1000 and a translation of
     * 0.5, the top view moves to 500, and its action bar moves to 150 at alpha 0.5. The previous
     * fragment moves to -300 + 150 = -150, and its bar alpha becomes 1 - 150/300 = 0.5.
     */
    private fun animateElements(translation: Float, isCanAnimateBackButton: Boolean) {
        if (fragmentsStack.size < 2) return
        val prevFragment = fragmentsStack[fragmentsStack.lastIndex - 1]
        val currentFragment = fragmentsStack[fragmentsStack.lastIndex]

        // The navigation bar follows the previous fragment only when exactly one of the two
        // fragments overlaps the navigation. If both or neither overlap, it stays where it is.
        val overlappingState = prevFragment.isNavigationOverlapping() || currentFragment.isNavigationOverlapping()
        val isNavigationOverlappingEquals = prevFragment.isNavigationOverlapping() == currentFragment.isNavigationOverlapping()

        val absoluteTranslation = translation * actionBarView.width
        currentFragment.view?.translationX = absoluteTranslation
        currentFragment.actionBar?.translationX = absoluteTranslation * PERCENT_HEADER_OFFSET
        currentFragment.actionBar?.alpha = 1 - absoluteTranslation / actionBarView.width
        // Keeps the 16dp shadow strip just left of the sliding fragment's left edge.
        contentViewShadow.translationX = absoluteTranslation - contentViewShadow.width
        if ((backButtonView.visibility == View.VISIBLE) && isCanAnimateBackButton)
            backButtonView.alpha = 1 - translation

        val prevTranslation = -PERCENT_HEADER_OFFSET * actionBarView.width + absoluteTranslation * PERCENT_HEADER_OFFSET
        prevFragment.view?.translationX = prevTranslation

        prevFragment.actionBar?.translationX = prevTranslation
        prevFragment.actionBar?.alpha = 1 - Math.abs(prevTranslation / (actionBarView.width * PERCENT_HEADER_OFFSET))
        if (!isNavigationOverlappingEquals && overlappingState)
            navigationView.translationX = prevTranslation

        // The shadow's height starts at 0 from its layout params. It is set to the top fragment's
        // height here once that view has been measured.
        if (contentViewShadow.visibility != View.VISIBLE || contentViewShadow.layoutParams.height == 0) {
            contentViewShadow.visibility = View.VISIBLE
            currentFragment.view?.run {
                val viewHeight = this.height
                if (viewHeight > 0)
                    contentViewShadow.layoutParams.height = viewHeight
            }
        }
    }

    /**
     * Slides the top fragment from its current offset to fully off-screen, then pops it. Because
     * it reads fragments at lastIndex and lastIndex - 1, callers must ensure there are at least
     * two.
     */
    private fun animateToHide() {
        isProcessAttachNow = true
        val prevFragment: BaseFragment = fragmentsStack[fragmentsStack.lastIndex - 1]
        val currentFragment: BaseFragment = fragmentsStack[fragmentsStack.lastIndex]

        // The previous fragment may be GONE from an earlier syncFragmentVisibility, so it has to
        // be made visible before it is revealed.
        if (prevFragment.view == null || (prevFragment.view?.visibility != View.VISIBLE)) {
            prevFragment.view?.visibility = View.VISIBLE
            prevFragment.actionBar?.visibility = View.VISIBLE
        }
        if (navigationView.visibility != View.VISIBLE) {
            navigationView.visibility = View.VISIBLE
        }

        // Starts from wherever a drag left the view. A zero width can make the division NaN, which
        // falls back to 0.
        var percent = currentFragment.view?.translationX?.div(actionBarView.width) ?: 0f
        if (percent.isNaN()) percent = 0f
        val valueAnimator = ObjectAnimator.ofFloat(percent, 1f)
        // Only the remaining distance is animated, with a floor of one third of 340 ms. For
        // example, a release at 0.4 gives max(113, 0.6 × 340) = 204 ms.
        valueAnimator.duration = Math.max(FRAGMENT_TRANSITION_DURATION / 3f, (1 - percent) * FRAGMENT_TRANSITION_DURATION).toLong()
        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            // The back button fades only when popping will leave a single fragment, since that is
            // when it disappears.
            animateElements(value, fragmentsStack.size == 2)

            // Runs once, when the animator reaches its end value. The fragment is removed from the
            // stack before syncFragmentVisibility settles the new top and clears the guard.
            if (value == 1f) {
                fragmentsStack.remove(currentFragment)
                currentFragment.clearViews()
                syncFragmentVisibility()
            }
        }
        valueAnimator.start()
    }

    /**
     * Slides the top fragment from its current offset back to rest. It is used after a push, where
     * the view starts off-screen at 1, and after a swipe that is released too early.
     */
    private fun animateToShow(
            isAnimateShadowOnly: Boolean = false,
            onAnimationEnd: (() -> Unit)? = null
    ) {
        isProcessAttachNow = true
        val topFragment: BaseFragment = fragmentsStack[fragmentsStack.lastIndex]

        // If the view is missing, or the width makes the value NaN, the animation starts from
        // fully off-screen. The duration is then percent × 340 ms with a floor of about 113 ms, so
        // a fresh push takes 340 ms.
        var percent = topFragment.view?.translationX?.div(actionBarView.width) ?: 1f

        // The back button fades in only when there are at least two fragments and it is not
        // already fully shown. It is reset to transparent here so the fade starts from 0.
        val isCanAnimateBackButton = if (fragmentsStack.size >= 2)
            (backButtonView.alpha != 1f || (backButtonView.visibility != View.VISIBLE))
        else false

        if (isCanAnimateBackButton) {
            backButtonView.alpha = 0f
            backButtonView.visibility = View.VISIBLE
        }

        if (percent.isNaN()) percent = 1f
        val valueAnimator = ObjectAnimator.ofFloat(percent, 0f)
        valueAnimator.duration =
                Math.max(
                        FRAGMENT_TRANSITION_DURATION / 3f,
                        percent * FRAGMENT_TRANSITION_DURATION
                ).toLong()
        valueAnimator.interpolator = showInterpolator
        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            animateElements(value, isCanAnimateBackButton)
            if (value == 0f) {
                // onFragmentAnimationEnd is reported only by the push paths, which pass true. A
                // cancelled swipe uses the default false and skips it.
                if (isAnimateShadowOnly)
                    topFragment.onFragmentAnimationEnd()
                syncFragmentVisibility()
                // The callback runs after syncFragmentVisibility, so by then the guard is already
                // cleared.
                onAnimationEnd?.invoke()
            }
        }
        valueAnimator.start()
    }

    /**
     * Pushes a fragment and animates it in, unless it is the first one. The onCreate overload here
     * is told whether more than one fragment exists and the current top overlaps the navigation.
     */
    private fun attachFragment(fragment: BaseFragment, isClosePrevious: Boolean) {
        if (isProcessAttachNow) return
        isProcessAttachNow = true

        var isFragmentsExist = false
        if (fragmentsStack.size > 0) isFragmentsExist = true

        fragment.onCreate(
                this,
                fragmentsStack.size > 1 && fragmentsStack.last().isNavigationOverlapping()
        )
        fragmentsStack.add(fragment)
        // With two or more fragments, the back button must exist in the layout before the
        // animation fades it in.
        if (fragmentsStack.size > 1) {
            isNeedToAnimateBackButton = true
            backButtonView.visibility = View.VISIBLE
        }

        val fragmentView = fragment.view
        val fragmentActionBar = fragment.actionBar

        // A new fragment on top of existing ones starts off-screen to the right, with its action
        // bar at 30% of the width and transparent. This matches progress 1 in animateElements.
        if (isFragmentsExist) {
            if ((backButtonView.alpha != 1f) || (backButtonView.visibility != View.VISIBLE)) {
                backButtonView.alpha = 0f
                backButtonView.visibility = View.VISIBLE
            }

            fragmentView?.translationX = actionBarView.width.toFloat()
            fragmentActionBar?.alpha = 0f
            fragmentActionBar?.translationX = actionBarView.width * PERCENT_HEADER_OFFSET
        }

        actionBarView.addView(fragmentActionBar)
        contentView.addView(fragmentView)
        fragment.onViewCreated()

        if (isFragmentsExist) {
            // Fragments based on a RecyclerView wait for the first global layout of their content
            // before animating. The listener removes itself, so the animation starts only once.
            if ((fragment.isRecyclerViewBasedFragment()) && (fragment.getContentView() != null)) {
                fragment.getContentView()?.run {
                    viewTreeObserver.addOnGlobalLayoutListener(
                            object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    animateToShow(true) {
                                        // Closing the previous fragment waits until the slide
                                        // ends, so the covered screen stays behind the new one
                                        // during the animation.
                                        if (isClosePrevious) closePrevFragment()
                                    }
                                }
                            }
                    )
                }
            } else {
                animateToShow(isAnimateShadowOnly = true) {
                    if (isClosePrevious) closePrevFragment()
                }
            }
        } else {
            // The first fragment appears at once without animation. syncFragmentVisibility clears
            // the guard immediately.
            syncFragmentVisibility()
            fragment.onFragmentAnimationEnd()
            if (isClosePrevious) closePrevFragment()
        }
    }

    /**
     * Removes the fragment just below the top, which is how isCloseCurrent replaces the current
     * screen. It does nothing when fewer than two fragments exist.
     */
    fun closePrevFragment() {
        if (fragmentsStack.size > 1) {
            val fragment = fragmentsStack[fragmentsStack.size - 2]
            fragmentsStack.remove(fragment)
            fragment.clearViews()
        }
    }

    /**
     * Closes the top bottom sheet. With one sheet, the dim fades out together with the container.
     * With several, only the sheet slides down, using 340 ms instead of 240 ms. The guard is
     * cleared only when the work is finished.
     */
    fun detachLastBottomFragment(isAnimate: Boolean) {
        if (isProcessAttachNow || bottomFragmentsStack.size == 0) return
        isProcessAttachNow = true
        val isSingle = bottomFragmentsStack.size == 1
        val currentFragment: BaseBottomFragment = bottomFragmentsStack.last()

        if (isSingle) {
            if (isAnimate) {
                val valueAnimator = ObjectAnimator.ofFloat(1f, 0f)
                valueAnimator.duration = BOTTOM_FRAGMENT_TRANSITION_DURATION
                valueAnimator.interpolator = showInterpolator
                valueAnimator.addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    // The dim alpha goes from (127.5 × 1).toInt() = 127 down to 0. At a value of
                    // 0.5 it is 63.
                    bottomFragmentsContainer?.backgroundColor = Color.argb(
                            (127.5f * value).toInt(), 0, 0, 0)

                    // The sheet moves 600dp down as the value drops from 1 to 0.
                    currentFragment.view?.translationY = dip(600) * (1f - value)
                    if (value == 0f) {
                        currentFragment.clearViews()
                        // Removing the container also removes its click listener. The next sheet
                        // builds a fresh container.
                        rootActivityView.removeView(bottomFragmentsContainer)
                        bottomFragmentsStack.clear()
                        bottomFragmentsContainer = null
                        isProcessAttachNow = false
                    }
                }
                valueAnimator.start()
            } else {
                currentFragment.clearViews()
                rootActivityView.removeView(bottomFragmentsContainer)
                bottomFragmentsContainer = null
                bottomFragmentsStack.clear()
                isProcessAttachNow = false
            }
        } else {
            if (isAnimate) {
                val valueAnimator = ObjectAnimator.ofFloat(1f, 0f)
                valueAnimator.duration = FRAGMENT_TRANSITION_DURATION
                valueAnimator.interpolator = showInterpolator
                valueAnimator.addUpdateListener { animation ->
                    val value = animation.animatedValue as Float

                    currentFragment.view?.translationY = dip(600) * (1f - value)
                    if (value == 0f) {
                        currentFragment.clearViews()
                        bottomFragmentsStack.remove(currentFragment)
                        isProcessAttachNow = false
                    }
                }
                valueAnimator.start()
            } else {
                currentFragment.clearViews()
                bottomFragmentsStack.remove(currentFragment)
                isProcessAttachNow = false
            }
        }
    }

    /**
     * Pops the top fragment, but never the last remaining one: with one or zero fragments, it
     * returns.
     */
    private fun detachLastFragment(isAnimate: Boolean) {
        if (isProcessAttachNow || fragmentsStack.size <= 1) return
        isProcessAttachNow = true
        if (isAnimate)
            animateToHide()
        else {
            val fragment = fragmentsStack.last()
            fragmentsStack.remove(fragment)
            fragment.clearViews()
            syncFragmentVisibility()
        }
    }

    /**
     * Builds the whole view tree and assigns every lateinit view field, so nothing may touch those
     * fields before onCreate calls this. Children are added in z-order: action bar, navigation
     * strip, back button, content area, then the shadow strip.
     */
    private fun generateBaseLayout(): SwipeLayout {
        return ankoView({ SwipeLayout(it) }, theme = 0) {
            swipeInterface = this@BaseHostActivity

            // Swipe-back gesture: drag the top fragment to the right to reveal the previous one
            setOnTouchListener { _, event ->
                if (!isCanSwipe() || isProcessAttachNow || bottomFragmentsStack.size > 0)
                    return@setOnTouchListener true

                UiHandlers.hideKeyboard(UiHandlers.getActivity(actionBarView))
                val actionBarWidth = actionBarView.width
                // isCanSwipe has already ensured there are at least two fragments, so this index
                // exists.
                val prevFragment = fragmentsStack[fragmentsStack.lastIndex - 1]

                // As in animateToHide, the back button fades only when the swipe would leave a
                // single fragment.
                val isCanAnimateBackButton = fragmentsStack.size <= 2
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        // ACTION_DOWN is not handled, so the start point is taken from the first
                        // move. The delta is clamped at 0, so dragging left never moves the screen
                        // past rest.
                        if (swipeStartX == -1f) swipeStartX = event.rawX
                        val delta = Math.max(0f, event.rawX - swipeStartX)
                        animateElements(
                                delta / actionBarWidth.toFloat(),
                                isCanAnimateBackButton
                        )

                        if (prevFragment.view == null || prevFragment.view?.visibility != View.VISIBLE) {
                            prevFragment.view?.visibility = View.VISIBLE
                            prevFragment.actionBar?.visibility = View.VISIBLE
                        }

                        if (navigationView.visibility != View.VISIBLE) {
                            navigationView.visibility = View.VISIBLE
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (swipeStartX != -1f) {
                            // Releasing past a quarter of the width pops the screen, and anything
                            // less snaps it back. For example, with a width of 1080, a drag of 270
                            // px or more hides the top fragment.
                            if (Math.max(0f, event.rawX - swipeStartX)
                                    >= actionBarWidth * 0.25f)
                                animateToHide()
                            else
                                animateToShow()
                        } else {
                            // A touch that ends without any move only re-syncs visibility, which
                            // also clears the guard.
                            syncFragmentVisibility()
                        }
                        swipeStartX = -1f
                    }
                }
                true
            }

            frameLayout {
                actionBarView = ankoView({ ActionBar(it) }, theme = 0) {
                    id = View.generateViewId()
                }.lparams(width = matchParent) {
                    height = dip(actionBarHeight)
                }

                navigationView = frameLayout {
                    id = View.generateViewId()
                    val navigationGridView = buildNavigationBar()
                    // The subclass's navigation view goes inside this frame, which sits at the
                    // bottom with navigationHeight as its height.
                    navigationGridView?.run { addView(this) }
                }.lparams(width = matchParent) {
                    height = dip(navigationHeight)
                    gravity = Gravity.BOTTOM
                }

                imageView {
                    id = View.generateViewId()
                    isClickable = true
                    isFocusable = true
                    imageResource = R.drawable.ic_round_arrow_back_24px
                    UiComponents.makeIcon(this, UiComponents.colorBlack70, ImageView.ScaleType.FIT_CENTER)
                    // The tap goes through onBackPressed, so it follows the same
                    // bottom-sheet-first rules as the system back key.
                    onClick {
                        UiHandlers.hideKeyboard(this@BaseHostActivity)
                        onBackPressed()
                    }
                    // The button is hidden until a second fragment is pushed. attachFragment,
                    // animateToShow and syncFragmentVisibility then control its alpha and
                    // visibility.
                    alpha = 0f
                    visibility = View.GONE
                    verticalPadding = dip(18)
                    // The borderless selectable background from the theme is applied only above
                    // API 21.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        val typedValue = TypedValue()
                        context.theme.resolveAttribute(
                                R.attr.selectableItemBackgroundBorderless, typedValue, true)
                        setBackgroundResource(typedValue.resourceId)
                    }
                    bringToFront()
                }.lparams(width = dip(32), height = dip(actionBarHeight)) {
                    gravity = Gravity.TOP or Gravity.LEFT
                    leftMargin = dip(8)
                }.also {
                    backButtonView = it
                }

                contentView = frameLayout {
                    id = View.generateViewId()
                }.lparams(width = matchParent, height = matchParent) {
                    // The content area starts below the action bar, so fragment views never cover
                    // it.
                    topMargin = dip(actionBarHeight)
                }

                ankoView({ VerticalShadowView(it) }, theme = 0) {
                    id = View.generateViewId()
                    visibility = View.GONE
                    alpha = 0.3f
                }.lparams(width = dip(16), height = 0) {
                    topMargin = dip(actionBarHeight)
                }.also {
                    contentViewShadow = it
                }
            }
        }
    }

    /**
     * Shows a bottom sheet by sliding it up from 600dp below over 240 ms. The call is ignored
     * during any transition or when the fragment is dismissed.
     */
    fun openBottomFragment(
            fragment: BaseBottomFragment,
            isCloseCurrent: Boolean = false
    ) {
        if (isProcessAttachNow || fragment.isDismissed)
            return

        isProcessAttachNow = true
        var isCreateContainer = false
        // The shared container is created only for the first sheet. It covers the whole root, is
        // brought to the front, and a click on it closes the top sheet with animation.
        val container = bottomFragmentsContainer ?: let {
            isCreateContainer = true

            val frameLayout = FrameLayout(this)
            frameLayout.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            )
            rootActivityView.addView(frameLayout)
            frameLayout.bringToFront()
            bottomFragmentsContainer = frameLayout
            frameLayout.onClick { detachLastBottomFragment(true) }

            frameLayout
        }

        // isCloseCurrent drops the current top sheet at once, without animation, before the new
        // one is added.
        if (isCloseCurrent && bottomFragmentsStack.size > 0)
            bottomFragmentsStack.removeAt(bottomFragmentsStack.lastIndex).clearViews()

        fragment.onCreate(this)
        val view = fragment.view
        container.addView(view)
        bottomFragmentsStack.add(fragment)
        fragment.onViewCreated()

        val valueAnimator = ObjectAnimator.ofFloat(0f, 1f)
        valueAnimator.duration = BOTTOM_FRAGMENT_TRANSITION_DURATION
        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float

            // The dim fades in only when the container was just created, so stacking a second
            // sheet does not dim the screen again.
            if (isCreateContainer)
                container.backgroundColor = Color.argb(
                        (127.5f * value).toInt(), 0, 0, 0)

            view?.translationY = dip(600) * (1 - value)

            // The guard is released only at the end value, so a second sheet cannot open
            // mid-slide.
            if (value == 1f)
                isProcessAttachNow = false
        }
        valueAnimator.start()
    }

    /**
     * Handles three cases. A root fragment resets the stack to itself without animation. A
     * fragment with a unique id already in the stack unwinds back to that entry. Any other
     * fragment is pushed through attachFragment.
     */
    fun openFragment(fragment: BaseFragment, isCloseCurrent: Boolean = false) {
        if (fragment.isDismissed || isProcessAttachNow) return
        UiHandlers.hideKeyboard(this)

        if (fragment.isRootFragment()) {
            var isCreatedNew = false
            // Root fragments must have a tag, because rootFragments is keyed by it. A missing tag
            // throws.
            val tag = fragment.tag ?: throw Exception("Root fragment must contains unique tag.")
            if (!rootFragments.containsKey(tag)) {
                rootFragments[tag] = fragment
                if (!fragment.isCreated) {
                    fragment.onCreate(this)
                }
                isCreatedNew = true
            }

            // Every stacked view is detached from the containers, but only non-root fragments are
            // cleared. Root fragments keep their state for later reuse.
            fragmentsStack.forEach { currentFragment ->
                if (!currentFragment.isRootFragment())
                    currentFragment.clearViews()
                contentView.removeView(currentFragment.view)
                actionBarView.removeView(currentFragment.actionBar)
            }

            fragmentsStack.clear()
            val currentFragment = rootFragments[tag]
                    ?: throw Exception("Current fragment is not found.")

            fragmentsStack.add(currentFragment)
            actionBarView.addView(currentFragment.actionBar)
            contentView.addView(currentFragment.view)
            // A root opened for the first time gets onViewCreated. A root reopened from the map
            // gets onReopen.
            if (isCreatedNew) currentFragment.onViewCreated()
            else currentFragment.onReopen()
            syncFragmentVisibility()
        } else if (fragment.getUniqueId() != null) {
            var fragmentIndex = -1
            val currentFragmentUniqueId = fragment.getUniqueId()
            // Opening the screen that is already on top does nothing.
            if (fragmentsStack.size > 0 && fragmentsStack.last().getUniqueId() == currentFragmentUniqueId)
                return

            if (currentFragmentUniqueId != null) {
                // Searches from the top down, so the nearest matching entry is chosen.
                for (index in (fragmentsStack.lastIndex) downTo 0) {
                    val stackFragment = fragmentsStack[index]
                    if (stackFragment.getUniqueId() == currentFragmentUniqueId) {
                        fragmentIndex = index
                        break
                    }
                }
            }

            if (fragmentIndex == -1) {
                fragment.onCreate(this)
                attachFragment(fragment, isCloseCurrent)
            } else {
                // Fragments strictly between the match and the top are removed from the highest
                // index down, so removeAt does not shift the indices still to be visited. For
                // example, with [A,B,C,D] and a match on B, C is removed, then animateToHide pops
                // D to reveal B.
                if (fragmentsStack.lastIndex - 1 != fragmentIndex)
                    (fragmentsStack.lastIndex - 1 downTo fragmentIndex + 1).forEach {
                        fragmentsStack[it].clearViews()
                        fragmentsStack.removeAt(it)
                    }
                animateToHide()
            }
        } else {
            fragment.onCreate(this)
            attachFragment(fragment, isCloseCurrent)
        }
    }

    /**
     * The top sheet closes with animation. A sheet lower in the stack is cleared and removed at
     * once.
     */
    fun closeBottomFragment(fragment: BaseBottomFragment) {
        if (bottomFragmentsStack.contains(fragment)) {
            if (bottomFragmentsStack.size > 0)
                if (bottomFragmentsStack.last() == fragment)
                    detachLastBottomFragment(true)
                else {
                    fragment.clearViews()
                    bottomFragmentsStack.remove(fragment)
                }
        }
    }

    /**
     * The top fragment is popped with animation through detachLastFragment, which refuses to pop
     * the only fragment. A lower fragment is cleared and removed without animation.
     */
    fun closeFragment(fragment: BaseFragment) {
        if (fragmentsStack.contains(fragment))
            if (fragmentsStack.last() == fragment)
                detachLastFragment(true)
            else {
                fragment.clearViews()
                fragmentsStack.remove(fragment)
            }
    }

    open fun fragmentIsLast(fragment: BaseFragment): Boolean =
            if (fragmentsStack.size > 0)
                fragmentsStack.last() == fragment
            else false

    /**
     * Sets the resting state after a full-screen transition: the top view is at rest and visible,
     * the one below is GONE, the back button is shown only with two or more fragments, and the
     * shadow is hidden. It then clears the guard, which is how each full-screen transition ends.
     */
    private fun syncFragmentVisibility() {
        if (fragmentsStack.size >= 1) {
            val lastFragment = fragmentsStack.last()
            lastFragment.view?.run {
                translationX = 0f
                visibility = View.VISIBLE
            }
            lastFragment.actionBar?.run {
                alpha = 1f
                translationX = 0f
                visibility = View.VISIBLE
            }
            // This method only hides the navigation view. It becomes visible again through
            // animateToHide or the swipe listener.
            if (lastFragment.isNavigationOverlapping()) {
                navigationView.visibility = View.GONE
            }
        }
        if (fragmentsStack.size >= 2) {
            val previousFragment = fragmentsStack[fragmentsStack.lastIndex - 1]

            previousFragment.view?.visibility = View.GONE
            previousFragment.actionBar?.visibility = View.GONE
            backButtonView.visibility = View.VISIBLE
            backButtonView.alpha = 1f
        } else {
            isNeedToAnimateBackButton = false
            backButtonView.visibility = View.GONE
            backButtonView.alpha = 0f
        }
        contentViewShadow.visibility = View.GONE

        isProcessAttachNow = false
    }

    /**
     * Read by the swipe listener. It needs a screen to go back to, and the top fragment must allow
     * swipe-back.
     */
    override fun isCanSwipe(): Boolean =
            fragmentsStack.size > 1 && fragmentsStack.last().isSwipeBackEnabled()

    /**
     * The base context is passed through LocaleManager.onAttach before it reaches the superclass.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(LocaleManager.onAttach(it))
        }
    }

    /**
     * If isCanCreate is false, the activity finishes before any hook runs or any view is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isCanCreate) {
            finish()
            return
        }

        onPreCreateBaseLayout(savedInstanceState)
        rootActivityView = generateBaseLayout()
        setContentView(rootActivityView)
        onCreated()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onPause() {
        super.onPause();
        isPaused = true
    }

    override fun onDestroy() {
        super.onDestroy()
        fragmentsStack.forEach { fragment ->
            fragment.clearViews()
        }
        fragmentsStack.clear()
    }

    /**
     * An open bottom sheet takes priority over the fragment stack. In both stacks, the top element
     * is closed only when its own onBackPressed returns true. With one fragment and no sheets, the
     * default activity behaviour applies.
     */
    override fun onBackPressed() {
        if (bottomFragmentsStack.size > 0) {
            if (bottomFragmentsStack.last().onBackPressed())
                detachLastBottomFragment(true)
        } else if (fragmentsStack.size > 1) {
            if (fragmentsStack.last().onBackPressed())
                detachLastFragment(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each result is sent to every fragment in the stack, from the bottom up, not only to the
        // visible one.
        fragmentsStack.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        fragmentsStack.forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        /**
         * PERCENT_HEADER_OFFSET is the share of the width used for the parallax of action bars and
         * of the previous fragment in animateElements.
         */
        const val PERCENT_HEADER_OFFSET: Float = 0.3f
        const val MENU_ALPHA: Float = 0.5f

        /**
         * Durations are in milliseconds and are passed to the animators. Full-screen transitions
         * use 340 ms with a floor of about 113 ms, and bottom-sheet open and final close use 240
         * ms.
         */
        const val FRAGMENT_TRANSITION_DURATION: Long = 340
        const val BOTTOM_FRAGMENT_TRANSITION_DURATION: Long = 240
    }
}
