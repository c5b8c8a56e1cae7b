/*
 * Builds a password-change screen in code with Anko: three masked password fields in a scroll
 * view, a save button pinned to the bottom, and a hidden progress spinner, all stacked in one
 * frame. Pressing save checks the input locally, then fades the form out, shows the spinner and
 * calls Authorization.changePassword. Its callback either closes the fragment or shows an error
 * snackbar and brings the form back. The lateinit view fields are set while onCreateView builds
 * the layout and are read from the click handler, so save only works once the view has been built.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.google.android.material.snackbar.Snackbar

import org.jetbrains.anko.UI
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.textResource
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.lines
import org.jetbrains.anko.sdk27.coroutines.onClick

import space.pelnerio.core.Authorization
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.ui.UiComponents

class ChangePasswordFragment : BaseFragment() {

    override fun isNavigationOverlapping() = true

    /**
     * The action bar is a single title text, vertically centred, showing the password string
     * resource.
     */
    override fun onCreateActionBar(context : Context) : View = context.UI {
        themedTextView(R.style.HeadTitle) {
            id = View.generateViewId()
            textResource = R.string.password
            gravity = Gravity.CENTER_VERTICAL
        }
    }.view

    /**
     * Each builder block stores its EditText here so the save handler can read the typed text
     * later.
     */
    private lateinit var oldPasswordView : EditText
    private lateinit var newPasswordView : EditText
    private lateinit var newPasswordRepeatView : EditText
    /**
     * The root frame, kept as the anchor view for every snackbar this screen shows.
     */
    private lateinit var content : FrameLayout
    override fun onCreateView(context : Context) : View = context.UI {
        frameLayout {
            content = this
            // The spinner starts GONE and fully transparent, so it takes no space until save
            // reveals it and fades it in.
            val progress = progressBar {
                id = View.generateViewId()
                visibility = View.GONE
                alpha = 0f
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER
            }
            val scroll = scrollView {
                id = View.generateViewId()
                linearLayout {
                    id = View.generateViewId()
                    orientation = LinearLayout.VERTICAL
                    horizontalPadding = dip(20)
                    verticalPadding = dip(8)
                    editText {
                        id = View.generateViewId()
                        hintResource = R.string.password
                        // The password variation masks the typed characters; the same input type
                        // is used on all three fields.
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        typeface = UiComponents.defaultTypeface
                        UiComponents.processEditTextStyle(this)
                        oldPasswordView = this
                    }.lparams(matchParent, wrapContent)
                    editText {
                        id = View.generateViewId()
                        hintResource = R.string.new_password
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        typeface = UiComponents.defaultTypeface
                        UiComponents.processEditTextStyle(this)
                        newPasswordView = this
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(8)
                    }
                    editText {
                        id = View.generateViewId()
                        hintResource = R.string.repeat_new_password
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        typeface = UiComponents.defaultTypeface
                        UiComponents.processEditTextStyle(this)
                        newPasswordRepeatView = this
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(8)
                    }
                }
            }.lparams(matchParent, matchParent)
            // Added last to the frame, so the button draws above the scroll view's content.
            button {
                id = View.generateViewId()
                textResource = R.string.save
                verticalPadding = dip(12)
                lines = 1
                UiComponents.processButtonStyle(this)

                onClick {
                    val oldPassword = oldPasswordView.text.toString()
                    val newPassword = newPasswordView.text.toString()
                    val newPasswordRepeat = newPasswordRepeatView.text.toString()
                    // The checks run in order, and only the first failure is reported. For
                    // example, an old password "abc" shows rule 1 even if the new passwords also
                    // differ. With 8+ character old and new passwords and a different repeat, rule
                    // 2 is shown. The repeat needs no length check, since it must equal the new
                    // password.
                    if(oldPassword.length < 8 || newPassword.length < 8)
                        Snackbar.make(content, R.string.password_rule_1, Snackbar.LENGTH_SHORT).show()
                    else if(newPassword != newPasswordRepeat)
                        Snackbar.make(content, R.string.password_rule_2, Snackbar.LENGTH_SHORT).show()
                    else {
                        // The spinner fades in while the form fades out, both over 200 ms.
                        progress.visibility = View.VISIBLE
                        progress.animate().alpha(1f).setDuration(200).start()
                        scroll.animate().alpha(0f).setDuration(200).start()
                        // The callback gets a nullable Boolean. true closes the screen, null shows
                        // error_pick, and false shows auth_error, after which the form is
                        // restored.
                        Authorization.changePassword(oldPassword, newPassword) {
                            try {
                                if (it == true)
                                    closeFragment()
                                else {
                                    Snackbar.make(content,
                                        if (it == null) R.string.error_pick else R.string.auth_error,
                                        Snackbar.LENGTH_SHORT).show()
                                    progress.visibility = View.GONE
                                    // Alpha is reset to 0 so that a later save fades the spinner
                                    // in from transparent again.
                                    progress.alpha = 0f
                                    // The form fades back in at the animator's default duration,
                                    // while the spinner is hidden at once.
                                    scroll.animate().alpha(1f).start()
                                }
                            }
                            catch(_: Exception) {
                            }
                        }
                    }
                }
            }.lparams(matchParent, wrapContent) {
                // Gravity BOTTOM pins the button to the bottom of the frame, inset 16dp on every
                // side.
                margin = dip(16)
                gravity = Gravity.BOTTOM
            }
        }
    }.view

}
