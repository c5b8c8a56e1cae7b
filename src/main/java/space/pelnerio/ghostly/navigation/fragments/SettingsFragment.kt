/*
 * Builds the action bar and a scrolling list of rows in code, then fills the profile header from
 * Realm once the view exists. onCreateView must run before onViewCreated, because bind() writes
 * into the lateinit header views that the view tree assigns. After the first bind, a Realm change
 * listener re-runs bind() on every change to the managed Profile. onDestroy removes that listener
 * and closes the Realm. Each row either opens another fragment, starts an external intent, or
 * hands the click to a helper along with this fragment.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.makeramen.roundedimageview.RoundedImageView

import io.realm.Realm
import io.realm.RealmObjectChangeListener

import org.jetbrains.anko.UI
import org.jetbrains.anko.appcompat.v7.switchCompat
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.DialogManager
import space.pelnerio.ghostly.managers.WallpaperManager
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.UiComponents.colorBlack
import space.pelnerio.ghostly.ui.UiComponents.colorBlack50
import space.pelnerio.ghostly.ui.UiComponents.colorBlack80
import space.pelnerio.ghostly.ui.UiComponents.colorBlack90
import space.pelnerio.ghostly.ui.UiComponents.colorDelimiterLight
import space.pelnerio.ghostly.ui.UiComponents.makeClickable
import space.pelnerio.ghostly.ui.UiComponents.makeIcon
import space.pelnerio.ghostly.ui.UiComponents.mediumTypeface

/**
 * Root settings screen built with Anko: profile header, night-mode switch, navigation rows and a
 * two-tap exit that signs out and wipes this device. Holds its own Realm instance for the current
 * user's Profile.
 */
class SettingsFragment : BaseFragment() {

    /**
     * The header views below are assigned while onCreateView builds the tree. Reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var profilePhotoView: RoundedImageView
    private lateinit var profileName: TextView
    private lateinit var profileLogin: TextView
    /**
     * This field is not private and is set in onCreateView. Its initial checked state comes from
     * WallpaperManager before its listener is attached.
     */
    lateinit var nightModeSwitch: SwitchCompat
    /**
     * This view is kept so the exit row's second line can be changed after it is built. onReopen
     * puts it back to R.string.exit_description.
     */
    lateinit var exitDescriptionView: TextView

    /**
     * The exit row reads this flag through handleExitRequest, which receives this fragment.
     * onReopen clears it, so the exit row starts from its unconfirmed state each time the screen
     * is reopened.
     */
    var exitConfirm = false
    /**
     * This is a managed object from db, or null if no Profile matches Auth.login. It becomes
     * invalid once db is closed or the object is deleted.
     */
    private var profile: Profile? = null
    /**
     * The Realm is opened when the fragment is constructed and closed only in onDestroy. Realm
     * instances are confined to the thread that opened them, so profile must be used on that same
     * thread.
     */
    private val db: Realm = Realm.getDefaultInstance()

    override fun isRootFragment() = true
    override val tag get() = TAG

    @SuppressLint("RtlHardcoded")
    override fun onCreateActionBar(context: Context) = context.UI {
        frameLayout {
            themedTextView(R.style.HeadTitle) {
                id = View.generateViewId()
                textResource = R.string.settings
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER
            }

            imageView {
                id = View.generateViewId()
                scaleType = ImageView.ScaleType.FIT_XY
                imageResource = R.drawable.ic_edit_black_24dp
                // SRC_IN keeps the icon's shape and repaints it with colorBlack80.
                setColorFilter(ContextCompat.getColor(this.context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                onClick { openFragment(EditProfileFragment()) }
                // The borderless ripple background is applied only when SDK_INT is above 21, that
                // is API 22 and up. Below that, the icon has no pressed background.
                if (Build.VERSION.SDK_INT > 21) {
                    val value = TypedValue()
                    this.context.theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, value, true)
                    setBackgroundResource(value.resourceId)
                }
                // In a 56dp box, 16dp padding on each side leaves 56 − 2×16 = 24dp for the
                // drawable, which FIT_XY stretches to fill.
                padding = dip(16)
            }.lparams(dip(56), dip(56)) {
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }
        }
    }.view

    @SuppressLint("RtlHardcoded")
    override fun onCreateView(context: Context) = context.UI {
        scrollView {
            linearLayout {
                id = View.generateViewId()
                orientation = LinearLayout.VERTICAL
                linearLayout {
                    id = View.generateViewId()
                    orientation = LinearLayout.VERTICAL
                    verticalPadding = dip(24)
                    // Tapping the header opens the same EditProfileFragment as the action bar's
                    // edit icon.
                    onClick { openFragment(EditProfileFragment()) }
                    makeClickable()
                    // Passing theme = 0 means Anko does not wrap the view's context in another
                    // theme.
                    profilePhotoView = ankoView({ RoundedImageView(it) }, theme = 0) {
                        id = View.generateViewId()
                        // A 45dp corner radius on a 90dp square view makes the photo a full
                        // circle.
                        cornerRadius = dip(45).toFloat()
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }.lparams(dip(90), dip(90)) {
                        gravity = Gravity.CENTER_HORIZONTAL
                        bottomMargin = dip(10)
                    }
                    profileName = textView {
                        id = View.generateViewId()
                        textSize = 16f
                        textColor = colorBlack90
                        typeface = mediumTypeface
                        horizontalPadding = dip(20)
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                    }.lparams(matchParent, wrapContent)
                    profileLogin = textView {
                        id = View.generateViewId()
                        textSize = 14f
                        textColor = colorBlack90
                        horizontalPadding = dip(20)
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                    }.lparams(matchParent, wrapContent)
                }.lparams(matchParent, wrapContent)
                view {
                    backgroundColor = colorDelimiterLight
                }.lparams(matchParent, 1)
                frameLayout {
                    id = View.generateViewId()
                    verticalPadding = dip(12)
                    horizontalPadding = dip(16)
                    imageView {
                        id = View.generateViewId()
                        imageResource = R.drawable.ic_night_black_24dp
                        makeIcon(colorBlack80)
                    }.lparams(dip(32), dip(32)) {
                        // In every row the icon is 32dp wide, and the text has a 50dp left margin.
                        // That leaves an 18dp gap between icon and text.
                        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    }
                    textView(R.string.night_mode) {
                        id = View.generateViewId()
                        typeface = mediumTypeface
                        textColor = colorBlack
                        textSize = 16f
                    }.lparams(matchParent, wrapContent){
                        leftMargin = dip(50)
                        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    }
                    nightModeSwitch = switchCompat {
                        id = View.generateViewId()
                        // isChecked is set before setOnCheckedChangeListener. That way, setting
                        // the initial state from the stored theme does not trigger the listener.
                        isChecked = WallpaperManager.getTheme(context) == AppCompatDelegate.MODE_NIGHT_YES
                        // The listener receives the switch, this fragment and the context, so it
                        // can act on all three when the user toggles.
                        setOnCheckedChangeListener(NightModeSwitchListener(this, this@SettingsFragment, context))
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                    }
                }
                view {
                    backgroundColor = colorDelimiterLight
                }.lparams(matchParent, 1)
                frameLayout {
                    id = View.generateViewId()
                    verticalPadding = dip(12)
                    horizontalPadding = dip(16)
                    makeClickable()
                    // Here the click goes to a separate listener object that receives this
                    // fragment and the context, not to an inline lambda.
                    setOnClickListener(LanguageDialogClickListener(this@SettingsFragment, context))
                    imageView {
                        id = View.generateViewId()
                        imageResource = R.drawable.ic_translate_black_24dp
                        makeIcon(colorBlack80)
                    }.lparams(dip(32), dip(32)) {
                        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    }
                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL
                        textView(R.string.ui_language) {
                            id = View.generateViewId()
                            textSize = 16f
                            typeface = mediumTypeface
                            textColor = colorBlack
                        }.lparams(matchParent, wrapContent)
                        textView(R.string.language_edit) {
                            id = View.generateViewId()
                            textSize = 14f
                            textColor = colorBlack50
                        }.lparams(matchParent, wrapContent)
                    }.lparams(matchParent, wrapContent) {
                        leftMargin = dip(50)
                    }
                }
                view {
                    backgroundColor = colorDelimiterLight
                }.lparams(matchParent, 1)
                frameLayout {
                    id = View.generateViewId()
                    verticalPadding = dip(12)
                    horizontalPadding = dip(16)
                    makeClickable()
                    setOnClickListener { openFragment(StorageFragment()) }
                    imageView {
                        id = View.generateViewId()
                        imageResource = R.drawable.ic_round_data_usage_24px
                        makeIcon(colorBlack80)
                    }.lparams(dip(32), dip(32)) {
                        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    }
                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL
                        textView(R.string.recovery_title) {
                            id = View.generateViewId()
                            textSize = 16f
                            typeface = mediumTypeface
                            textColor = colorBlack
                        }.lparams(matchParent, wrapContent)
                        textView(R.string.recovery_description) {
                            id = View.generateViewId()
                            textSize = 14f
                            textColor = colorBlack50
                        }.lparams(matchParent, wrapContent)
                    }.lparams(matchParent, wrapContent) {
                        leftMargin = dip(50)
                    }
                }
                view {
                    backgroundColor = colorDelimiterLight
                }.lparams(matchParent, 1)
                frameLayout {
                    id = View.generateViewId()
                    verticalPadding = dip(12)
                    horizontalPadding = dip(16)
                    makeClickable()
                    setOnClickListener { openFragment(SecurityFragment()) }
                    imageView {
                        id = View.generateViewId()
                        imageResource = R.drawable.ic_security_black_24dp
                        makeIcon(colorBlack80)
                    }.lparams(dip(32), dip(32)) {
                        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    }
                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL
                        textView(R.string.security) {
                            id = View.generateViewId()
                            textSize = 16f
                            typeface = mediumTypeface
                            textColor = colorBlack
                        }.lparams(matchParent, wrapContent)
                        textView(R.string.security_description) {
                            id = View.generateViewId()
                            textSize = 14f
                            textColor = colorBlack50
                        }.lparams(matchParent, wrapContent)
                    }.lparams(matchParent, wrapContent) {
                        leftMargin = dip(50)
                    }
                }
                view {
                    backgroundColor = colorDelimiterLight
                }.lparams(matchParent, 1)
                frameLayout {
                    id = View.generateViewId()
                    verticalPadding = dip(12)
                    horizontalPadding = dip(16)
                    makeClickable()
                    // This row launches an ACTION_VIEW intent for a fixed web address.
                    setOnClickListener {
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the intent. The catch logs the error instead of crashing the
                        // settings screen.
                        try {
                            activity?.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://app.webportal.example/")
                                )
                            )
                        } catch (e: Exception) {
                            Log.d("ghostlyWeb", e.toString())
                        }
                    }
                    imageView {
                        id = View.generateViewId()
                        imageResource = R.drawable.ic_computer_black_24dp
                        makeIcon(colorBlack80)
                    }.lparams(dip(32), dip(32)) {
                        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    }
                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL
                        textView(R.string.ghostly_web) {
                            id = View.generateViewId()
                            textSize = 16f
                            typeface = mediumTypeface
                            textColor = colorBlack
                        }.lparams(matchParent, wrapContent)
                        textView(R.string.ghostly_web_description) {
                            id = View.generateViewId()
                            textSize = 14f
                            textColor = colorBlack50
                        }.lparams(matchParent, wrapContent)
                    }.lparams(matchParent, wrapContent) {
                        leftMargin = dip(50)
                    }
                }
                view {
                    backgroundColor = colorDelimiterLight
                }.lparams(matchParent, 1)
                frameLayout {
                    id = View.generateViewId()
                    verticalPadding = dip(12)
                    horizontalPadding = dip(16)
                    makeClickable()
                    // The whole exit flow is delegated to handleExitRequest with this fragment.
                    // The helper can then reach exitConfirm and exitDescriptionView.
                    onClick { handleExitRequest(this@SettingsFragment) }
                    imageView {
                        id = View.generateViewId()
                        imageResource = R.drawable.ic_exit_to_app_black_24dp
                        makeIcon(colorBlack80)
                    }.lparams(dip(32), dip(32)) {
                        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    }
                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL
                        textView(R.string.exit) {
                            id = View.generateViewId()
                            textSize = 16f
                            typeface = mediumTypeface
                            textColor = colorBlack
                        }.lparams(matchParent, wrapContent)
                        // The reference is kept so the description line can be swapped for
                        // different text and later restored by onReopen.
                        exitDescriptionView = textView(R.string.exit_description) {
                            id = View.generateViewId()
                            textSize = 14f
                            textColor = colorBlack50
                        }.lparams(matchParent, wrapContent)
                    }.lparams(matchParent, wrapContent) {
                        leftMargin = dip(50)
                    }
                }
            }
        }
    }.view

    @SuppressLint("SetTextI18n")
    private fun bind() {
        profile?.let {
            // An invalid object, deleted or with its Realm closed, throws on field access. The
            // method therefore returns before reading anything from it.
            if (!it.isValid) {
                return
            }
            Photos.loader(profilePhotoView, it.photo)
            // The login is always shown with an @ prefix, so a login of x displays as "@x".
            profileLogin.text = "@${it.login}"
            // A null or empty name hides the name line entirely, so the header shows only the
            // photo and login. A non-empty name makes it visible again, which matters when the
            // listener rebinds after the name changes.
            if (it.name.isNullOrEmpty()) {
                profileName.visibility = View.GONE
            } else {
                profileName.visibility = View.VISIBLE
                profileName.text = it.name
            }
        }
    }

    /**
     * The screen is reopened by restarting the host activity with its own launch intent plus an
     * openSettings extra. The relaunched activity can read that extra.
     */
    fun reopenFragment() {
        activity?.apply {
            finish()
            // The fade pair replaces the default transition for this finish-and-restart. The
            // restart then looks like a cross-fade, not a new screen sliding in.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // putExtra changes the activity's existing intent object, and that same object is then
            // passed to startActivity.
            intent.putExtra("openSettings", true)
            startActivity(intent)
        }
    }

    override fun onReopen() {
        super.onReopen()
        // The exit row's state is reset here, so a confirmation started before leaving the screen
        // does not carry over.
        exitConfirm = false
        exitDescriptionView.setText(R.string.exit_description)
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // The profile is resolved through DialogManager for Auth.login before this fragment reads
        // its local copy from Realm.
        DialogManager.resolveProfile(Auth.login)
        // The query returns the first Profile whose login equals Auth.login, or null. With null,
        // no listener is added and the header stays empty.
        profile = db
            .where(Profile::class.java)
            .equalTo("login", Auth.login)
            .findFirst()

        // The listener fires on every committed change to this Profile object, so edits made
        // elsewhere show up here without a reload.
        profile?.addChangeListener(RealmObjectChangeListener<Profile> { _, _ ->
            bind()
        })
        // The explicit bind shows the current values at once. The listener only fires on later
        // changes.
        bind()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed while the Realm is still open. After db.close() the managed object
        // can no longer be used.
        profile?.removeAllChangeListeners()
        db.close()
    }

    companion object {
        /**
         * This constant is returned by the tag getter override and identifies this fragment.
         */
        const val TAG = "SETTINGS"
    }

}
