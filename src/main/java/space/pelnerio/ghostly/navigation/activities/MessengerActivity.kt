/*
 * Builds the main signed-in screen: a bottom bar of five tabs that swap fragments, plus routing of
 * launch and new intents to specific fragments. onCreated registers the activity with
 * Notifications, reconnects, opens the starting tab and may show a restore dialog. It then watches
 * the account status and hands the intent to checkIntent, which onNewIntent also uses. Each
 * handled extra is removed from the intent so the same intent is not routed twice. The tab views
 * built in buildNavigationBar are stored in lateinit fields that openNavigationFragment reads
 * through getNavigationItem, so the bar must exist before any tab is opened.
 */
package space.pelnerio.ghostly.navigation.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.themedLinearLayout
import org.jetbrains.anko.themedRelativeLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import space.pelnerio.core.Connection
import space.pelnerio.core.Notifications
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.navigation.BaseHostActivity
import space.pelnerio.ghostly.navigation.fragments.ArticleFragment
import space.pelnerio.ghostly.navigation.fragments.ChannelFragment
import space.pelnerio.ghostly.navigation.fragments.DialogFragment
import space.pelnerio.ghostly.navigation.fragments.DialogInformationFragment
import space.pelnerio.ghostly.navigation.fragments.DialogsFragment
import space.pelnerio.ghostly.navigation.fragments.FeedFragment
import space.pelnerio.ghostly.navigation.fragments.NotificationsFragment
import space.pelnerio.ghostly.navigation.fragments.SearchFragment
import space.pelnerio.ghostly.navigation.fragments.SettingsFragment
import space.pelnerio.ghostly.navigation.fragments.ShareFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.observable.Observable
import space.pelnerio.ghostly.ui.ClientErrorActivity
import space.pelnerio.ghostly.ui.RestoreDialog
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.MessagesCounterView
import space.pelnerio.ghostly.view.NotificationsCounterView

class MessengerActivity : BaseHostActivity() {
    override val actionBarHeight = 56
    override val navigationHeight = 56

    /**
     * One instance of each tab fragment lives as long as the activity, so returning to a tab
     * reopens the same object rather than a fresh one.
     */
    private val dialogsFragment = DialogsFragment()
    private val feedFragment = FeedFragment()
    private val notificationsFragment = NotificationsFragment()
    private val settingsFragment = SettingsFragment()
    private val searchFragment = SearchFragment()

    /**
     * Only openNavigationFragment updates this. Fragments opened straight from checkIntent leave
     * it, and the highlighted tab, unchanged.
     */
    private var currentFragment: BaseFragment? = null
    private lateinit var actionDialogs: View
    private lateinit var actionFeed: View
    private lateinit var actionNotification: View
    private lateinit var actionSearch: View
    private lateinit var actionSettings: View
    private lateinit var actionNotificationCounter: NotificationsCounterView
    private lateinit var actionMessagesCounter: MessagesCounterView

    override val defaultBackgroundColor: Int
        get() = UiComponents.colorBackground

    override val isCanCreate: Boolean
        get() = Auth.isAuthorized()

    override fun onCreated() {
        Notifications.setMessengerActivity(this)

        Connection.instance.reconnect()

        // The flag is reset to false rather than removed, so any later read of the extra sees
        // false.
        if (intent.getBooleanExtra("openSettings", false)) {
            openNavigationFragment(settingsFragment)
            intent.putExtra("openSettings", false)
        } else openNavigationFragment(dialogsFragment)

        // The restore dialog is shown at most once per intent, because the extra is removed right
        // after it is shown.
        if (intent.getBooleanExtra("copyExists", false)) {
            RestoreDialog().apply {
                show(
                    supportFragmentManager,
                    tag
                )
            }
            intent.removeExtra("copyExists")
        }

        // Every later status change re-runs checkStatus. onDestroy removes the listener again.
        Connection.instance.accountStatus.addListener(object : Observable.Listener<Int>() {
            override fun onPropertyChanged(property: Int) {
                checkStatus()
            }
        })

        // The current status is checked once here, since the listener covers only later changes.
        checkStatus()
        // Runs after the default tab is opened, so any fragment the intent asks for is placed on
        // top of that tab.
        checkIntent(intent)
    }

    /**
     * Extras are handled in a fixed order: dialog, then shared content, then notifications,
     * dialogs, article, channel and profile. Several can fire from one intent, each opening over
     * the last. Example: an ACTION_SEND text intent that also carries "dialog" opens the
     * DialogFragment, then the ShareFragment, and then returns.
     */
    private fun checkIntent(intent: Intent?) {
        if (intent?.extras?.containsKey("dialog") == true) {
            openFragment(DialogFragment(Bundle().apply { putString("id", intent.getStringExtra("dialog")) }))
            intent.removeExtra("dialog")
        }

        // Content shared from other apps takes precedence over the navigation extras
        val fragment = when {
            intent != null && intent.action == Intent.ACTION_SEND -> {
                val bundle = Bundle()

                when {
                    "text/plain" == intent.type ->
                        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { bundle.putString("text", it) }

                    intent.type?.startsWith("image/") == true -> {
                        val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                        if (imageUri != null) bundle.putParcelable("image", imageUri)
                    }
                }

                ShareFragment(bundle)
            }

            // Multiple-item shares are handled only for image types. Any other type falls through
            // to null and reaches the navigation extras below.
            intent != null && intent.action == Intent.ACTION_SEND_MULTIPLE && intent.type?.startsWith("image/") == true -> {
                val bundle = Bundle()

                val imageUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                if (imageUris != null) bundle.putParcelableArrayList("images", imageUris)

                ShareFragment(bundle)
            }

            else -> null
        }

        // A share returns early, so navigation extras on the same intent are left unread and are
        // not removed.
        if (fragment != null) {
            openFragment(fragment)
            return
        }

        // Each extra is removed before or right after use, so a redelivered intent object does not
        // open the same screen again. openFragment is used here, so the tab highlight does not
        // move.
        if (intent?.extras?.getBoolean("notifications", false) == true) {
            intent.removeExtra("notifications")
            openFragment(notificationsFragment)
        }

        if (intent?.extras?.getBoolean("dialogs", false) == true) {
            intent.removeExtra("dialogs")
            openFragment(dialogsFragment)
        }

        if (intent?.extras?.containsKey("article") == true) {
            openFragment(
                ArticleFragment(
                    Bundle().apply {
                        putString("link", intent.getStringExtra("article"))
                    }
                )
            )
            intent.removeExtra("article")
        }

        if (intent?.extras?.containsKey("channel") == true) {
            openFragment(
                ChannelFragment(
                    Bundle().apply {
                        putString("url", intent.getStringExtra("channel"))
                    }
                )
            )
            intent.removeExtra("channel")
        }

        if (intent?.extras?.containsKey("profile") == true) {
            openFragment(
                DialogInformationFragment(
                    Bundle().apply {
                        putString("id", intent.getStringExtra("profile"))
                    }
                )
            )
            intent.removeExtra("profile")
        }
    }

    /**
     * Any positive status replaces this screen with ClientErrorActivity, passing the status value
     * as "type". Zero or a negative value leaves the screen running.
     */
    private fun checkStatus() {
        if (Connection.instance.accountStatus.value > 0) {
            startActivity<ClientErrorActivity>("type" to Connection.instance.accountStatus.value)
            finish()
        }
    }

    /**
     * Matches on the runtime type of the fragment. null or a non-tab fragment yields null, so no
     * alpha change is made.
     */
    private fun getNavigationItem(fragment: BaseFragment?): View? {
        return when (fragment) {
            is NotificationsFragment -> actionNotification
            is DialogsFragment -> actionDialogs
            is FeedFragment -> actionFeed
            is SettingsFragment -> actionSettings
            is SearchFragment -> actionSearch
            else -> null
        }
    }

    /**
     * Order matters: the previous tab is dimmed before the new one is brightened. If the same tab
     * is opened twice, it is dimmed to 0.5 and then raised back to 0.8, ending active.
     */
    internal fun openNavigationFragment(fragment: BaseFragment) {
        openFragment(fragment)

        setNavigationItemAlpha(currentFragment, false)
        setNavigationItemAlpha(fragment, true)

        currentFragment = fragment
    }

    /**
     * 0.8 marks the active tab and 0.5 an idle one, which matches the 0.5 each tab starts with in
     * buildNavigationBar.
     */
    private fun setNavigationItemAlpha(fragment: BaseFragment?, active: Boolean) {
        getNavigationItem(fragment)?.alpha =
            if (active) 0.8F else 0.5F
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored. Any other intent goes through the same routing used at
        // creation.
        if (intent == null) return
        checkIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen returns to the foreground, not only at first start.
        Notifications.cloudCancel(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This clears every listener on the shared accountStatus, not only the one added in
        // onCreated.
        Connection.instance.accountStatus.removeAllListeners()
    }

    override fun onPreCreateBaseLayout(savedInstanceState: Bundle?) {
        super.onPreCreateBaseLayout(savedInstanceState)

        // The window resizes when the soft keyboard shows, instead of the keyboard covering the
        // content.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // buildNavigationBar and defaultBackgroundColor read UiComponents colors and call
        // makeIcon, so UiComponents is initialised here before the layout is built.
        UiComponents.init(this)
    }

    override fun buildNavigationBar(): View {
        val typedValue = TypedValue()
        // Resolves the theme's selectableItemBackground to a resource id. Every tab uses it as its
        // background to give press feedback.
        theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true)

        return UI {
            // An outer RelativeLayout holds the horizontal tab row, with a one-line delimiter view
            // added after it and aligned to the top, so it draws over the row's upper edge.
            relativeLayout {
                themedLinearLayout(R.style.BottomMenu) {
                    id = View.generateViewId()
                    isBaselineAligned = false
                    clipChildren = true
                    clipToPadding = true
                    gravity = Gravity.CENTER
                    orientation = LinearLayout.HORIZONTAL

                    // Every tab starts dimmed at 0.5. A width of 0 with weight 1 splits the row
                    // equally, so each of the five tabs gets a fifth.
                    themedRelativeLayout(R.style.BottomMenuAction) {
                        id = View.generateViewId()
                        alpha = 0.5F
                        backgroundResource = typedValue.resourceId

                        imageView {
                            background = null
                            imageResource = R.drawable.ic_search_black_24dp
                            UiComponents.makeIcon(this, UiComponents.colorBlack)
                        }.lparams {
                            width = dip(24)
                            height = dip(24)
                            centerInParent()
                        }

                        onClick {
                            openNavigationFragment(searchFragment)
                        }

                        // The tab view is stored so getNavigationItem can find it when switching
                        // tabs. The same holds for the other four tabs.
                        actionSearch = this
                    }.lparams(width = 0, height = matchParent) {
                        weight = 1F
                    }

                    themedRelativeLayout(R.style.BottomMenuAction) {
                        id = View.generateViewId()
                        alpha = 0.5F
                        backgroundResource = typedValue.resourceId
                        clipToPadding = false

                        imageView {
                            background = null
                            imageResource = R.drawable.ic_outline_chat_bubble_outline_24px
                            UiComponents.makeIcon(this, UiComponents.colorBlack)
                        }.lparams {
                            width = dip(24)
                            height = dip(24)
                            centerInParent()
                        }

                        // The unread-message counter is centred in the same cell as the icon, so
                        // it sits over it. A theme of 0 builds it without a themed context.
                        actionMessagesCounter = ankoView({ MessagesCounterView(it) }, theme = 0) {
                            id = View.generateViewId()
                        }.lparams(width = wrapContent, height = wrapContent) {
                            centerInParent()
                        }

                        onClick {
                            openNavigationFragment(dialogsFragment)
                        }

                        actionDialogs = this
                    }.lparams(width = 0, height = matchParent) {
                        weight = 1F
                    }

                    themedRelativeLayout(R.style.BottomMenuAction) {
                        id = View.generateViewId()
                        alpha = 0.5F
                        backgroundResource = typedValue.resourceId

                        imageView {
                            background = null
                            imageResource = R.drawable.ic_outline_library_books_24px
                            UiComponents.makeIcon(this, UiComponents.colorBlack)
                        }.lparams {
                            width = dip(24)
                            height = dip(24)
                            centerInParent()
                        }

                        onClick {
                            openNavigationFragment(feedFragment)
                        }

                        actionFeed = this
                    }.lparams(width = 0, height = matchParent) {
                        weight = 1F
                    }

                    themedRelativeLayout(R.style.BottomMenuAction) {
                        id = View.generateViewId()
                        alpha = 0.5F
                        clipToPadding = false
                        backgroundResource = typedValue.resourceId

                        imageView {
                            id = View.generateViewId()
                            background = null
                            imageResource = R.drawable.ic_outline_notifications_24px
                            UiComponents.makeIcon(this, UiComponents.colorBlack)
                        }.lparams {
                            width = dip(24)
                            height = dip(24)
                            centerInParent()
                        }

                        // The notification counter is laid over the bell icon in the same way as
                        // the message counter on the dialogs tab.
                        actionNotificationCounter = ankoView({ NotificationsCounterView(it) }, theme = 0) {
                            id = View.generateViewId()
                        }.lparams(width = wrapContent, height = wrapContent) {
                            centerInParent()
                        }

                        onClick {
                            openNavigationFragment(notificationsFragment)
                        }

                        actionNotification = this
                    }.lparams(width = 0, height = matchParent) {
                        weight = 1F
                    }

                    themedRelativeLayout(R.style.BottomMenuAction) {
                        id = View.generateViewId()
                        alpha = 0.5F
                        backgroundResource = typedValue.resourceId

                        imageView {
                            background = null
                            imageResource = R.drawable.ic_outline_settings_24px
                            UiComponents.makeIcon(this, UiComponents.colorBlack)
                        }.lparams {
                            width = dip(24)
                            height = dip(24)
                            centerInParent()
                        }

                        onClick {
                            openNavigationFragment(settingsFragment)
                        }

                        actionSettings = this
                    }.lparams(width = 0, height = matchParent) {
                        weight = 1F
                    }
                }.lparams(width = matchParent, height = matchParent)

                // The height is 1 raw pixel rather than dip, so the line stays one pixel thick at
                // any density.
                view {
                    id = View.generateViewId()
                    backgroundColorResource = R.color.colorDelimiter
                }.lparams(width = matchParent, height = 1) {
                    alignParentTop()
                }
            }
        }.view
    }
}
