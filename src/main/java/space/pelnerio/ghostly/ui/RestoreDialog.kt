/*
 * Shows a dialog that offers to restore a saved recovery copy. It first shows only a spinner while
 * RecoveryManager.load fetches a copy, then reveals the copy's date and a password field. Pressing
 * restore passes the password and the loaded data to RecoveryManager.import, hiding the form and
 * blocking cancellation until the callback answers. On success it may keep the password in Auth
 * and start generate in the background before dismissing; on failure it brings the form back.
 * restoreCopy links the two steps, and the button does nothing until load has set it.
 */
package space.pelnerio.ghostly.ui

import android.content.res.Resources
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import com.beust.klaxon.JsonObject
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.setMargin
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.RecoveryManager
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.UiHandlers

class RestoreDialog : AppCompatDialogFragment() {
    lateinit var restoreDescription: TextView
    lateinit var formLayout: LinearLayout
    lateinit var acceptButton: Button
    /**
     * The spinner and formLayout are swapped as a pair, so one is visible while loading or
     * importing and the other while waiting for input.
     */
    lateinit var loader: View
    lateinit var recoveryManager: RecoveryManager
    lateinit var passwordEditText: EditText
    /**
     * Holds the "data" field from the load callback as a string; it stays null until a copy has
     * loaded, which keeps the restore button inert.
     */
    var restoreCopy: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Created here because onViewCreated, which runs after this method, calls load on it; the
        // lateinit must be set first.
        recoveryManager = RecoveryManager(inflater.context)
        return UI  {
                relativeLayout {
                    backgroundResource = R.drawable.dialog_popup

                    loader = progressBar {
                        id = View.generateViewId()
                    }.lparams(wrapContent, wrapContent) {
                        setMargin(dip(32))
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }

                    formLayout = linearLayout {
                        id = View.generateViewId()
                        orientation = LinearLayout.VERTICAL
                        // Hidden until onViewCreated has a usable copy to describe.
                        visibility = View.GONE
                        setPadding(dip(32), dip(32), dip(32), dip(16))
                        clipToPadding = false

                        restoreDescription = textView {
                            id = View.generateViewId()
                            textColorResource = R.color.colorBlack90
                            textSize = 16f
                        }.lparams(matchParent, wrapContent) {
                            // Keeps fields at screen width minus 128dp; on a 1080px screen with
                            // density 2.625, dip(128) is 336px, giving a 744px minimum.
                            minimumWidth = Resources.getSystem().displayMetrics.widthPixels - dip(128)
                        }

                        passwordEditText = editText {
                            id = View.generateViewId()
                            textSize = 16f
                            textColorResource = R.color.colorBlack
                            hintTextColor = ContextCompat.getColor(context, R.color.colorBlack50)
                            hintResource = R.string.password
                            backgroundResource = R.drawable.input_simple_v2
                            // The password variation only takes effect together with the text
                            // class, and the pair masks the typed characters.
                            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                            setPaddingRelative(dip(0), dip(4), dip(0), dip(4))
                        }.lparams(matchParent, wrapContent) {
                            topMargin = dip(16)
                            bottomMargin = dip(32)
                            minimumWidth = Resources.getSystem().displayMetrics.widthPixels - dip(128)
                        }

                        acceptButton = button {
                            id = View.generateViewId()
                            textResource = R.string.restore
                            textColorResource = android.R.color.white
                            backgroundResource = R.drawable.button_blue_action
                            typeface = UiComponents.mediumTypeface
                            textSize = 14f
                            minHeight = 0
                            minWidth = 0
                            setAllCaps(false)
                            setPadding(dip(16), dip(8), dip(16), dip(8))
                            minimumHeight = 0
                            minimumWidth = 0

                            onClick {
                                // Clicks before a copy has loaded are ignored.
                                if (restoreCopy != null) {
                                    loader.visibility = View.VISIBLE
                                    formLayout.visibility = View.GONE
                                    // Blocking cancel and further clicks stops a second import, or
                                    // a dismissal, while the callback is still pending.
                                    this@RestoreDialog.isCancelable = false
                                    acceptButton.isClickable = false
                                    // A non-null info marks success; code is only read on failure
                                    // to pick the message.
                                    recoveryManager.import(passwordEditText.text.toString(), restoreCopy!!) { info, code ->
                                        try {
                                            // View changes are posted to the UI thread because the
                                            // callback is not assumed to run there.
                                            context.runOnUiThread {
                                                if (info != null) {
                                                    // Keep the password for later backups only when it is long enough
                                                    if (passwordEditText.text.toString().length >= 8) {
                                                        Auth.recoveryPassword = passwordEditText.text.toString()

                                                        // generate runs on a background thread, so the
                                                        // dismiss below does not wait for it.
                                                        doAsync {
                                                            recoveryManager.generate()
                                                        }
                                                    }

                                                    dismiss()
                                                } else {
                                                    loader.visibility = View.GONE
                                                    formLayout.visibility = View.VISIBLE
                                                    acceptButton.isClickable = true
                                                    this@RestoreDialog.isCancelable = true

                                                    // A non-zero code shows error_pick, and a zero code
                                                    // shows auth_error.
                                                    Toast.makeText(this,
                                                            if (code != 0) R.string.error_pick else R.string.auth_error,
                                                            Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        } catch (e: java.lang.Exception) {

                                            // Restores the form the same way as the failure
                                            // branch, but shows no toast.
                                            context.runOnUiThread {
                                                loader.visibility = View.GONE
                                                formLayout.visibility = View.VISIBLE
                                                acceptButton.isClickable = true
                                                this@RestoreDialog.isCancelable = true
                                            }

                                            Log.d("restore", e.toString())
                                        }
                                    }
                                }
                            }
                        }.lparams(wrapContent, wrapContent) { gravity = Gravity.END }
                    }.lparams(matchParent, wrapContent)

                    // The root is screen width minus 64dp, which equals the fields' minimum width
                    // plus the form's 32dp padding on each side.
                    minimumWidth = Resources.getSystem().displayMetrics.widthPixels - dip(64)
                }
            }.view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null result closes the dialog without showing the form.
        recoveryManager.load { it: JsonObject? ->
            if (it != null) {
                try {
                    // The value is compared through a string template, so a missing status becomes
                    // "null" and loading goes on.
                    if ("${it["status"]}" == "error") {
                        this@RestoreDialog.dismiss()
                        return@load
                    }

                    // If no activity is attached, the fallback pattern shows only the date. A
                    // missing or non-numeric date makes toInt throw, so the catch below runs while
                    // the spinner is still showing.
                    restoreDescription.text = String.format(activity?.getString(R.string.copy_exists)?: "%1\$s", UiHandlers.getFullDate("${it["date"]}".toInt()))
                    loader.visibility = View.GONE
                    formLayout.visibility = View.VISIBLE
                    // A missing data key is stored as the string "null", which still enables the
                    // button.
                    restoreCopy = "${it["data"]}"
                } catch (e: java.lang.Exception) {
                    // Reads the fragment's context once, so the null check and the toast use the
                    // same value even if the fragment is detached.
                    val context = context
                    if (context != null)
                        Toast.makeText(context, R.string.error_pick, Toast.LENGTH_SHORT).show()
                    Log.d("dialog", e.toString())
                }
            } else this@RestoreDialog.dismiss()
        }
    }
}
