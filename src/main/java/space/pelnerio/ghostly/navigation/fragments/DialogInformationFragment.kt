package space.pelnerio.ghostly.navigation.fragments

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.core.content.res.ResourcesCompat
import com.makeramen.roundedimageview.RoundedImageView
import io.realm.Realm
import io.realm.RealmObjectChangeListener
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.lines
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.DialogManager
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.PhotoViewActivity
import space.pelnerio.ghostly.ui.UiComponents

class DialogInformationFragment(arguments: Bundle?) : BaseFragment(arguments) {

    private var dialogId: String? = null
    private var profile: Profile? = null

    init {
        // A missing "id" triggers dismissCreate(), but construction still continues with dialogId
        // left null, so onViewCreated then skips all loading and binding.
        arguments?.getString("id").also { it ?: dismissCreate(); dialogId = it }
    }

    private lateinit var profilePhotoView: RoundedImageView
    private lateinit var profileTitleView: TextView
    private lateinit var profileLoginView: TextView
    private lateinit var profileAboutHintView: TextView
    private lateinit var profileAboutDelimiterView: View
    private lateinit var profileAboutView: TextView
    private lateinit var buttonsSpace: View
    private lateinit var blockButton: Button
    private lateinit var sendMessageButton: Button

    /**
     * This Realm instance is opened per fragment and owns the managed profile. Anything read from
     * it is only usable until onDestroy closes it.
     */
    private val db = Realm.getDefaultInstance()

    override fun isNavigationOverlapping() = true

    override fun onCreateActionBar(context: Context) = context.UI {
        textView(theme = R.style.HeadTitle) {
            id = View.generateViewId()
            setText(R.string.information)
            gravity = Gravity.CENTER_VERTICAL
        }
    }.view

    override fun onCreateView(context: Context) = context.UI {
        relativeLayout {
            scrollView {
                id = View.generateViewId()

                verticalLayout {
                    id = View.generateViewId()
                    verticalPadding = dip(16)

                    linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.HORIZONTAL

                        horizontalPadding = dip(20)

                        profilePhotoView = ankoView({ RoundedImageView(it) }, theme = 0) {
                            id = View.generateViewId()

                            scaleType = ImageView.ScaleType.CENTER_CROP
                            cornerRadius = dip(30).toFloat()
                            // Returning true consumes ACTION_DOWN as well. Without that, the view
                            // would never receive the ACTION_UP that opens the viewer.
                            setOnTouchListener { view, event ->
                                if (event.action == MotionEvent.ACTION_UP)  {
                                    profile?.photo?.let {
                                        // The raw screen coordinates of the release are passed
                                        // along, and nothing opens while the profile has no photo.
                                        startActivity<PhotoViewActivity>(
                                            "uri" to it,
                                            "profile" to true,
                                            "eventX" to event.rawX,
                                            "eventY" to event.rawY
                                        )
                                    }
                                }

                                true
                            }
                        }.lparams(width = dip(60), height = dip(60)) { rightMargin = dip(16) }

                        profileTitleView = textView {
                            textColor = UiComponents.colorBlack90
                            typeface = UiComponents.mediumTypeface
                            maxLines = 1
                            textSize = 16f
                        }.lparams(width = matchParent, height = wrapContent) {
                            gravity = Gravity.CENTER_VERTICAL
                        }
                    }.lparams(width = matchParent, height = LinearLayout.LayoutParams.WRAP_CONTENT) { bottomMargin = dip(20) }
                    // bio
                    textView {
                        id = View.generateViewId()
                        textSize = 14f
                        textColor = UiComponents.colorBlack

                        setText(R.string.login)
                    }.lparams(width = matchParent, height = wrapContent) { horizontalMargin = dip(20) }

                    profileLoginView = textView {
                        id = View.generateViewId()

                        textSize = 14f
                        textColor = UiComponents.colorAction
                        typeface = UiComponents.mediumTypeface
                    }.lparams(width = matchParent, height = wrapContent) { horizontalMargin = dip(20) }


                    // about
                    view {
                        backgroundColor = UiComponents.colorDelimiter
                    }.lparams(width = matchParent, height = 1) { topMargin = dip(10) }

                    profileAboutHintView = textView {
                        id = View.generateViewId()
                        textSize = 14f
                        textColor = UiComponents.colorBlack

                        setText(R.string.about_profile)
                    }.lparams(width = matchParent, height = wrapContent) { topMargin = dip(10); horizontalMargin = dip(20) }

                    profileAboutView = textView {
                        id = View.generateViewId()

                        textSize = 14f
                        textColor = UiComponents.colorBlack70
                        typeface = UiComponents.mediumTypeface
                    }.lparams(width = matchParent, height = wrapContent) { horizontalMargin = dip(20) }

                    profileAboutDelimiterView = view {
                        backgroundColor = UiComponents.colorDelimiter
                    }.lparams(width = matchParent, height = 1) { topMargin = dip(10) }

                    textView {
                        id = View.generateViewId()

                        setText(R.string.devices)

                        textSize = 14f
                        textColor = UiComponents.colorBlack70
                        typeface = UiComponents.mediumTypeface

                        gravity = Gravity.CENTER_VERTICAL
                        isClickable = true
                        isFocusable = true
                        // The ripple background is only applied from API 22 up. Older versions
                        // keep the default background.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            val outValue = TypedValue()
                            this.context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
                            setBackgroundResource(outValue.resourceId)
                        }

                        verticalPadding = dip(16)
                        horizontalPadding = dip(20)

                        onClick {
                            // Tapping one's own login opens the session list. Any other login
                            // opens the devices list with that login as "target".
                            if (Auth.login == this@DialogInformationFragment.dialogId) {
                                openFragment(SessionsFragment())
                            } else {
                                openFragment(DevicesFragment(Bundle().apply {
                                    putString("target",  this@DialogInformationFragment.dialogId)
                                }))
                            }
                        }

                        // If the drawable cannot be loaded, let still runs and sets a null start
                        // drawable, so the padding applies but no icon is shown.
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_devices_black_24dp, null)?.apply {
                            colorFilter = PorterDuffColorFilter(UiComponents.colorBlack70, PorterDuff.Mode.SRC_IN)
                        }.let {
                            compoundDrawablePadding = dip(12)
                            setCompoundDrawablesWithIntrinsicBounds(it, null, null, null)
                        }

                    }.lparams(width = matchParent, height = wrapContent)

                    // The 48dp bottom margin leaves room at the end of the scroll content. This
                    // lets the last rows scroll clear of the button bar pinned over the bottom of
                    // the scroll view.
                    view {
                        backgroundColor = UiComponents.colorDelimiter
                    }.lparams(width = matchParent, height = 1) { bottomMargin = dip(48) }
                }.lparams(width = matchParent, height = wrapContent)
            }.lparams(width = matchParent, height = matchParent)

            linearLayout {
                id = View.generateViewId()
                orientation = LinearLayout.HORIZONTAL

                verticalPadding = dip(16)
                horizontalPadding = dip(16)

                // With clipping off, the buttons can draw into the row's 16dp padding instead of
                // being cut at its edge.
                clipToPadding = false

                sendMessageButton = button {
                    id = View.generateViewId()

                    setText(R.string.send_message)
                    verticalPadding = dip(12)
                    lines = 1

                    UiComponents.processButtonStyle(this)
                    onClick {
                        // The chat is opened with the same id this screen was created with, which
                        // may be null if the argument was missing.
                        openFragment(DialogFragment(Bundle().apply {
                            putString("id", this@DialogInformationFragment.dialogId)
                        }))
                    }

                }.lparams(width = LinearLayout.LayoutParams.WRAP_CONTENT, height = wrapContent, weight = 1f)

                // This is a fixed 16dp gap between the two weighted buttons. It is hidden together
                // with the block button.
                buttonsSpace = view {
                    id = View.generateViewId()
                }.lparams(width = dip(16), height = 0)

                blockButton = button {
                    id = View.generateViewId()

                    setText(R.string.block)
                    verticalPadding = dip(12)
                    lines = 1

                    UiComponents.processButtonStyle(this, true)
                    onClick {
                        try {
                            // Flipping blocked inside the transaction fires the change listener,
                            // which rebinds the label. A failed write is only logged and leaves
                            // the flag unchanged.
                            db.executeTransaction {
                                // With no profile loaded, the transaction runs empty and nothing
                                // changes.
                                profile?.apply { blocked = !blocked }
                            }
                        } catch (e: Exception) {
                            Log.d("block", e.toString())
                        }
                    }

                }.lparams(width = LinearLayout.LayoutParams.WRAP_CONTENT, height = wrapContent, weight = 1f)
            }.lparams(width = matchParent, height = wrapContent) { alignParentBottom() }

        }
    }.view

    private fun bindProfile() {
        // The object can become invalid once it is deleted or its Realm is closed, and reading
        // fields then would throw.
        profile?.takeIf { it.isValid }?.apply {
            profileLoginView.text = login
            Photos.loader(profilePhotoView, photo)
            // A null or blank name falls back to the login, e.g. "@alice".
            profileTitleView.text = name.takeIf { it.isNullOrBlank().not() } ?: "@$login"

            // The hint, the text and the delimiter below them are shown or hidden together, so no
            // empty "about" block or stray line remains.
            if (about.isNullOrEmpty().not()) {
                profileAboutHintView.visibility = View.VISIBLE
                profileAboutDelimiterView.visibility = View.VISIBLE
                profileAboutView.visibility = View.VISIBLE
                profileAboutView.text = about
            } else  {
                profileAboutHintView.visibility = View.GONE
                profileAboutDelimiterView.visibility = View.GONE
                profileAboutView.visibility = View.GONE
            }

            // For one's own profile, the block button and its spacer are hidden, so the send
            // button with weight 1 spans the whole row.
            if (isMy()) {
                buttonsSpace.visibility = View.GONE
                blockButton.visibility = View.GONE

            } else {
                buttonsSpace.visibility = View.VISIBLE
                blockButton.visibility = View.VISIBLE
                blockButton.textResource = if (blocked) R.string.unblock else R.string.block
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Listeners are removed before db.close(). The profile belongs to this instance, and a
        // callback must not fire against a closed Realm.
        profile?.removeAllChangeListeners()

        db.close()
    }

    override fun onViewCreated() {
        super.onViewCreated()

        dialogId?.let {
            // Updates and profile resolution are requested before the local query. The change
            // listener below then picks up whatever later lands in this row.
            Connection.instance.requestUpdates(it)
            DialogManager.resolveProfile(it)
            // findFirst returns null when no local Profile row exists yet. In that case no
            // listener is attached and bindProfile does nothing.
            profile = db
                    .where(Profile::class.java)
                    .equalTo("login", dialogId)
                    .findFirst()
            // Every change to the stored profile re-runs the whole bind, including the block
            // button text after a toggle.
            profile?.addChangeListener(RealmObjectChangeListener<Profile> { _, _ -> bindProfile() })

            bindProfile()
        }
    }
}
