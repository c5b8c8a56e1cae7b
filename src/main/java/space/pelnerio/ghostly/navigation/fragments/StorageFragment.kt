/*
 * Builds the storage screen with Anko: disk-usage rows for the message database file and the media
 * folders, and a backup section behind a switch with a password field and a create button.
 * onCreateView must run before onViewCreated, because the latter reads the lateinit views and
 * recoveryManager it assigns. onViewCreated then sizes the folders on a background thread and
 * posts the totals to the UI thread. A password of eight or more characters is stored in
 * Auth.recoveryPassword and reveals the last-copy row, while shorter input clears it. While a sync
 * runs, the create button stays disabled and the spinner shows until CallbackSync calls
 * RecoveryListener.onEnd.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.animation.Animator
import android.content.Context
import android.graphics.PorterDuff
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import java.io.File

import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.appcompat.v7.switchCompat
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.textChangedListener

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.RecoveryManager
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Helpers
import space.pelnerio.ghostly.support.UiHandlers
import space.pelnerio.ghostly.ui.UiComponents

/**
 * Views the helper classes touch are left non-private so RecoveryListener and CallbackSync can
 * reach them through their fragment reference.
 */
class StorageFragment: BaseFragment() {
    private lateinit var switchRecovery: SwitchCompat
    /**
     * Read by processText and the switch handler, and refilled from Auth.recoveryPassword in
     * onViewCreated.
     */
    lateinit var passwordView: EditText
    private lateinit var lastCopyInformation: RelativeLayout
    private lateinit var lastCopyTitle: TextView
    private lateinit var lastCopySubtitle: TextView
    /**
     * Shows the formatted length of the ghostly.realm file under filesDir.
     */
    lateinit var allocatedForMessages: TextView
    /**
     * Shows the combined size of the images, voice and documents folders under filesDir.
     */
    lateinit var allocatedForMedia: TextView
    /**
     * Holds the last-copy title and subtitle; RecoveryListener hides it while the spinner shows
     * and makes it visible again on end.
     */
    lateinit var recoveryBackupInformation: LinearLayout
    lateinit var recoveryButton: Button
    /**
     * Created in onCreateView; its file is the backup whose date and size showBackupInformation
     * displays, and generate reports progress to recoveryListener.
     */
    lateinit var recoveryManager: RecoveryManager
    /**
     * Inner part of the backup section, shown only while the password field has at least eight
     * characters.
     */
    private lateinit var recoveryInformationSection: LinearLayout
    /**
     * Outer backup section toggled by the switch; it starts GONE at alpha 0.
     */
    lateinit var recoverySection: LinearLayout
    lateinit var recoveryLoadingIcon: ProgressBar
    /**
     * Format text from R.string.size, loaded in onCreateView and filled with the formatted backup
     * size.
     */
    private lateinit var sizeString: String
    /**
     * Shared with CallbackSync, which calls its onEnd once the sync flag turns false.
     */
    val recoveryListener = RecoveryListener(this)
    /**
     * Added to the sync flag only in onViewCreated while a sync is running; onDestroy removes it
     * in case the flag never changed.
     */
    val callbackSync = CallbackSync(this)

    /**
     * Fades the view to alpha 0 over 150 ms and sets it GONE when the fade ends, so it stops
     * taking layout space; alpha stays 0 afterwards, which animateShow resets.
     */
    fun animateHide(view: View) {
        view.animate()
            .alpha(0.0f)
            .setDuration(150)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The check skips a visibility change when the view is already GONE.
                    if (view.visibility != View.GONE) view.visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }
            })
            .start()
    }

    /**
     * Shows at once with no fade. A running fade-out is cancelled first, so its end cannot hide the
     * view again. Alpha must be reset because the section starts at alpha 0 and animateHide leaves
     * it at 0; VISIBLE alone would stay invisible.
     */
    fun animateShow(view: View) {
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
        view.alpha = 1f
    }

    /**
     * Keeps Auth.recoveryPassword and the inner section in step with the field's length: eight or
     * more characters stores the text and shows the section, anything shorter stores an empty
     * string and hides it. Example: "abcdefg" (7 characters) clears the password and hides the
     * section; "abcdefgh" (8) stores it and shows the section. Runs on every edit and once at the
     * end of onViewCreated.
     */
    private fun processText() {
        if (passwordView.text.length >= 8) {
            Auth.recoveryPassword = passwordView.text.toString()

            if (recoveryInformationSection.visibility != View.VISIBLE) recoveryInformationSection.visibility =
                View.VISIBLE
        } else {
            Auth.recoveryPassword = ""
            if (recoveryInformationSection.visibility != View.GONE) recoveryInformationSection.visibility =
                View.GONE
        }
    }

    /**
     * Fills the last-copy row from the backup file, or hides both lines when no file exists.
     * lastModified is in milliseconds and is divided by 1000 before getFullDate, e.g. 1,234,567 ms
     * becomes 1,234 s by integer division.
     */
    fun showBackupInformation() {
        if (recoveryManager.file.exists()) {
            val date =
                UiHandlers.getFullDate((recoveryManager.file.lastModified() / 1000).toInt())
            // Upper-cases only the first character and keeps the rest, e.g. "abc" becomes "Abc";
            // substring(0, 1) needs a non-empty string.
            lastCopyTitle.text = date.substring(0, 1).capitalize() + date.substring(1)
            lastCopySubtitle.text =
                String.format(sizeString, Helpers.formatFileSize(recoveryManager.file.length()))
            lastCopyTitle.visibility = View.VISIBLE
            lastCopySubtitle.visibility = View.VISIBLE
        } else {
            lastCopyTitle.visibility = View.GONE
            lastCopySubtitle.visibility = View.GONE
        }
    }

    /**
     * Returns the total bytes of all regular files under dir, recursing into every entry that is
     * not a plain file. Example: a.jpg of 1,000 bytes plus sub/b.jpg of 500 bytes gives 1,500. A
     * missing dir gives 0; a path that is a file makes listFiles return null, the !! throws, and
     * the swallowed exception also yields 0. An exception part way through returns the partial sum
     * reached so far.
     */
    fun sizeOfDir(dir: File): Long {
        if (!dir.exists()) return 0

        var result: Long = 0

        try {
            val fileList = dir.listFiles()

            for (i in fileList!!.indices) {
                result += if (fileList[i].isFile) {
                    // Sum the file size in bytes
                    fileList[i].length()
                } else {
                    // Recursive call for anything that isn't a plain file
                    sizeOfDir(fileList[i])
                }
            }

        } catch (ignored: Exception) { }

        return result
    }

    /**
     * The action bar holds only the title text, built with Anko's UI DSL and returned as its root
     * view.
     */
    override fun onCreateActionBar(context: Context): View
            = with(context) {
        UI {
            themedTextView(R.style.HeadTitle) {
                id = View.generateViewId()
                textResource = R.string.recovery_title
                gravity = Gravity.CENTER_VERTICAL
            }
        }
    }.view

    /**
     * Assigns recoveryManager, sizeString and every lateinit view while building the tree, so no
     * other method may read them before this has run. Views captured through apply or direct
     * assignment become the fields later used by processText, showBackupInformation and the helper
     * classes.
     */
    override fun onCreateView(context: Context): View
        = with(context) {
        // Loaded here because it needs a context; showBackupInformation formats the backup size
        // with it.
        sizeString = getString(R.string.size)
        recoveryManager = RecoveryManager(context)
        UI {
            scrollView {
                clipToPadding = false

                linearLayout {
                    orientation = LinearLayout.VERTICAL
                    clipToPadding = false

                    setPaddingRelative(0, dip(25), 0, dip(25))

                    textView(R.string.disk_usage) {
                        textColorResource = R.color.colorBlack
                        textSize = 16f
                        typeface = UiComponents.mediumTypeface
                        setPaddingRelative(dip(20), 0, dip(20), 0)
                    }.lparams(wrapContent, wrapContent) {
                        bottomMargin = dip(9)
                    }

                    // Row for the message database size, with the icon at the start and the value
                    // at the end.
                    relativeLayout {
                        id = View.generateViewId()
                        setPaddingRelative(dip(20), dip(16), dip(20), dip(16))

                        val storageIcon = imageView {
                            id = View.generateViewId()
                            scaleType = ImageView.ScaleType.FIT_XY
                            imageResource = R.drawable.ic_round_storage_24px
                            setColorFilter(ContextCompat.getColor(this.context, R.color.colorBlack70), PorterDuff.Mode.SRC_IN)
                        }.lparams(width = dip(24), height = dip(24)) {
                            rightMargin = dip(16)
                            alignParentStart()
                            centerVertically()
                        }

                        // Created and assigned before the label, because the label's
                        // leftOf(allocatedForMessages) reads this field.
                        textView {
                            id = View.generateViewId()
                            textColorResource = R.color.colorBlack90
                            textSize = 16f
                            // Placeholder until onViewCreated's background size count posts the
                            // real value.
                            text = "..."
                        }.lparams(width = wrapContent) {
                            centerVertically()
                            alignParentEnd()
                        }.apply { allocatedForMessages = this }

                        textView(R.string.text_messages) {
                            id = View.generateViewId()
                            textColorResource = R.color.colorBlack90
                            textSize = 16f
                        }.lparams(width = matchParent) {
                            centerVertically()
                            // The label fills the space between the icon and the value view.
                            rightOf(storageIcon)
                            leftOf(allocatedForMessages)
                        }
                    }.lparams(width = matchParent, height = wrapContent) {

                    }

                    // Row for the combined media size, laid out the same way as the database row.
                    relativeLayout {
                        clipToPadding = false
                        id = View.generateViewId()
                        setPaddingRelative(dip(20), dip(16), dip(20), dip(16))

                        val mediaIcon = imageView {
                            id = View.generateViewId()
                            scaleType = ImageView.ScaleType.FIT_XY
                            imageResource = R.drawable.ic_round_insert_photo_24px
                            setColorFilter(ContextCompat.getColor(this.context, R.color.colorBlack70), PorterDuff.Mode.SRC_IN)
                        }.lparams(width = dip(24), height = dip(24)) {
                            rightMargin = dip(16)
                            alignParentStart()
                            centerVertically()
                        }

                        // Assigned to allocatedForMedia before the label reads it through leftOf.
                        textView {
                            id = View.generateViewId()
                            textColorResource = R.color.colorBlack90
                            textSize = 16f
                            text = "..."
                        }.lparams(width = wrapContent) {
                            centerVertically()
                            alignParentEnd()
                        }.apply { allocatedForMedia = this }

                        textView(R.string.media_messages) {
                            id = View.generateViewId()
                            textColorResource = R.color.colorBlack90
                            textSize = 16f
                        }.lparams(width = matchParent) {
                            centerVertically()
                            rightOf(mediaIcon)
                            leftOf(allocatedForMedia)
                        }
                    }.lparams(width = matchParent, height = wrapContent) {

                    }

                    // Divider one raw pixel high, not a dip value.
                    view {
                        backgroundColorResource = R.color.colorDelimiter
                    }.lparams(width = matchParent, height = 1) {

                    }

                    relativeLayout {
                        setPaddingRelative(dip(20), 0, dip(20), 0)

                        textView(R.string.reserve_copy) {
                            id = View.generateViewId()
                            textColorResource = R.color.colorBlack
                            textSize = 16f
                            typeface = UiComponents.mediumTypeface
                        }.lparams {
                            centerVertically()
                            alignParentStart()
                        }

                        // Checking shows the backup section at once and stores a password of eight
                        // or more characters; unchecking clears the stored password and fades the
                        // section out. Setting isChecked from code in onViewCreated also fires
                        // this handler.
                        switchRecovery = switchCompat {
                            id = View.generateViewId()
                            onCheckedChange { _, isChecked ->
                                if (isChecked) {
                                    animateShow(recoverySection)
                                    // Only the stored password is updated here; the inner
                                    // section's visibility is left to processText.
                                    if (passwordView.text.toString().length >= 8) {
                                        Auth.recoveryPassword = passwordView.text.toString()
                                    }
                                } else {
                                    Auth.recoveryPassword = ""
                                    animateHide(recoverySection)
                                }
                            }
                        }.lparams {
                            alignParentEnd()
                        }
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(16)
                        bottomMargin = dip(9)
                    }

                    // Starts GONE at alpha 0, so showing it needs both values changed, as
                    // animateShow does.
                    linearLayout {
                        id = View.generateViewId()
                        visibility = View.GONE
                        alpha = 0f
                        orientation = LinearLayout.VERTICAL
                        clipToPadding = false

                        passwordView = editText {
                            id = View.generateViewId()
                            textSize = 16f
                            textColorResource = R.color.colorBlack
                            hintTextColor = ContextCompat.getColor(this.context, R.color.colorBlack50)
                            hintResource = R.string.password
                            backgroundResource = R.drawable.input_simple_v2
                            // The password variation masks the typed characters.
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                            setPaddingRelative(dip(0), dip(4), dip(0), dip(4))

                            // Every edit re-runs processText, so the stored password and the inner
                            // section follow the field's current length.
                            textChangedListener {
                                afterTextChanged {
                                    processText()
                                }
                            }
                        }.lparams(matchParent, wrapContent) {
                            marginStart = dip(20)
                            marginEnd = dip(20)
                        }

                        textView(R.string.reserve_copy_password) {
                            textSize = 14f
                            textColorResource = R.color.colorBlack80
                            setPaddingRelative(dip(20), dip(16), dip(20), dip(16))
                        }.lparams(matchParent, wrapContent)

                        // Inner section that processText shows or hides; it holds the last-copy
                        // row and the description.
                        linearLayout {
                            id = View.generateViewId()
                            orientation = LinearLayout.VERTICAL
                            clipToPadding = false

                            textView(R.string.last_copy) {
                                id = View.generateViewId()
                                textColorResource = R.color.colorBlack
                                textSize = 16f
                                typeface = UiComponents.mediumTypeface
                                setPaddingRelative(dip(20), 0, dip(20), 0)
                            }.lparams(matchParent, wrapContent)

                            relativeLayout {
                                id = View.generateViewId()
                                clipToPadding = false
                                setPaddingRelative(dip(20), dip(16), dip(20), dip(16))

                                val cloudIcon = imageView {
                                    id = View.generateViewId()
                                    scaleType = ImageView.ScaleType.FIT_XY
                                    imageResource = R.drawable.ic_cloud_black_24dp
                                    setColorFilter(ContextCompat.getColor(this.context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                                }.lparams(width = dip(38), height = dip(38)) {
                                    centerVertically()
                                    alignParentStart()
                                    marginEnd = dip(18)
                                }

                                // Made unclickable on tap until RecoveryListener.onEnd sets it
                                // clickable again; generation reports its progress through the
                                // shared recoveryListener.
                                recoveryButton = button(R.string.create) {
                                    id = View.generateViewId()
                                    textColorResource = android.R.color.white
                                    backgroundResource = R.drawable.button_blue_action
                                    typeface = UiComponents.mediumTypeface
                                    textSize = 14f
                                    minHeight = 0
                                    minWidth = 0
                                    isAllCaps = false
                                    setPadding(dip(16), dip(8), dip(16), dip(8))

                                    // Both the TextView minimums and the View minimums are zeroed
                                    // so the button can shrink to its text and padding.
                                    minimumHeight = 0
                                    minimumWidth = 0

                                    onClick {
                                        recoveryButton.isClickable = false
                                        recoveryManager.generate(recoveryListener)
                                    }
                                }.lparams {
                                    centerVertically()
                                    alignParentEnd()
                                }

                                // Sits in the same spot right of the cloud icon as the backup
                                // information; RecoveryListener swaps between the two during a
                                // backup or sync.
                                recoveryLoadingIcon = progressBar {
                                    id = View.generateViewId()
                                    visibility = View.GONE
                                }.lparams(width = dip(24), height = dip(24)) {
                                    rightOf(cloudIcon)
                                    centerVertically()
                                }

                                recoveryBackupInformation = linearLayout {
                                    id = View.generateViewId()
                                    orientation = LinearLayout.VERTICAL

                                    lastCopyTitle = textView {
                                        id = View.generateViewId()
                                        textSize = 16f
                                        textColorResource = R.color.colorBlack80
                                    }

                                    lastCopySubtitle = textView {
                                        id = View.generateViewId()
                                        textSize = 14f
                                        textColorResource = R.color.colorBlack50
                                    }
                                }.lparams(matchParent, wrapContent) {
                                    addRule(RelativeLayout.CENTER_VERTICAL)
                                    rightOf(cloudIcon)
                                    // Placed between the icon and the button; both were assigned
                                    // earlier in this block, so rightOf and leftOf can refer to
                                    // them.
                                    leftOf(recoveryButton)
                                }
                            }.lparams(width = matchParent, height = wrapContent) {

                            }.apply { lastCopyInformation = this }

                            textView(R.string.reserve_description) {
                                textSize = 14f
                                textColorResource = R.color.colorBlack80
                                setPaddingRelative(dip(20), 0, dip(20), 0)
                            }.lparams(width = matchParent, height = wrapContent)
                        }.apply { recoveryInformationSection = this }
                    }.lparams(width = matchParent, height = wrapContent) {

                    }.apply { recoverySection = this }
                }
            }
        }.view
    }

    /**
     * Removes callbackSync in case it was added and the flag never changed, so the flag no longer
     * calls back into this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        Connection.getInstance().syncInProcess.removeListener(callbackSync)
    }

    /**
     * Runs after onCreateView: measures storage use off the main thread, then restores the saved
     * password state.
     */
    override fun onViewCreated() {
        super.onViewCreated()
        parentActivity?.apply {
            // Folder sizes are read on a background thread; only the view updates run on the UI
            // thread.
            doAsync {
                val pictures = sizeOfDir(File(filesDir, "images"))
                val voice = sizeOfDir(File(filesDir, "voice"))
                val documents = sizeOfDir(File(filesDir, "documents"))
                // The message database is a single file, so its length is used directly;
                // File.length gives 0 when the file does not exist.
                val databaseSize = File(filesDir, "ghostly.realm").length()

                this.uiThread {
                    // Nothing is shown or registered once the fragment has been destroyed.
                    if (!this@StorageFragment.isCreated) return@uiThread
                    allocatedForMessages.text = Helpers.formatFileSize(databaseSize)
                    // Media total is the sum of the three folders before formatting, e.g.
                    // 2,000,000 + 1,000,000 + 0 bytes gives 3,000,000.
                    allocatedForMedia.text = Helpers.formatFileSize(pictures + voice + documents)

                    // While a sync is running, the row enters its loading state and callbackSync
                    // waits for the flag to turn false; otherwise the last-copy information is
                    // shown at once.
                    if (Connection.getInstance().syncInProcess.value) {
                        Connection.getInstance().syncInProcess.addListener(callbackSync)
                        recoveryButton.isClickable = false
                        recoveryListener.onStart()
                    } else showBackupInformation()
                }
            }
        }

        // A stored password of eight or more characters is restored: checking the switch shows the
        // section, and setText triggers processText through the text watcher. A null password
        // counts as length 0.
        if ((Auth.recoveryPassword?.length ?: 0) >= 8) {
            switchRecovery.isChecked = true
            passwordView.setText(Auth.recoveryPassword)
        }

        // Brings Auth and the inner section in line with the field even when nothing was restored;
        // an empty field, for example, hides the section and stores an empty password.
        processText()
    }
}
