/*
 * Logs the user out and wipes local data while showing an animated screen. onCreate builds the
 * same title and subtitle layout as the error screen and starts the gradient. In doAsync it
 * disconnects, posts the logout request, deletes the keys file, empties three folders under
 * filesDir and deletes every object in the default Realm. Back on the UI thread it clears the Auth
 * login and token. It then shows either the error or the logout texts, depending on the
 * "authError" extra. Only after that can a tap close the screen.
 */
package space.pelnerio.ghostly.ui

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import io.realm.Realm
import java.io.File
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomOf
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.wrapContent
import space.pelnerio.core.Connection
import space.pelnerio.core.Device
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.BaseActivity

class DeleteActivity: BaseActivity() {
    private lateinit var layoutContent: RelativeLayout
    private lateinit var titleTextView: TextView
    private lateinit var subtitleTextView: TextView

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // There is no click listener here. Until the cleanup finishes, only the back button closes
        // the screen.
        relativeLayout {
            id = View.generateViewId()
            backgroundResource = R.drawable.gradients
            titleTextView = textView {
                id =  View.generateViewId()
                textResource = R.string.logout_title
                textColor = Color.WHITE
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                textSize = 24f
                typeface = UiComponents.mediumTypeface
            }.lparams(width = matchParent, height = wrapContent) {
                centerInParent()
            }
            subtitleTextView = textView {
                id = View.generateViewId()
                textResource = R.string.logout_description
                textColor = Color.WHITE
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                textSize = 16f
            }.lparams(width = matchParent, height = wrapContent) {
                bottomOf(titleTextView)
            }
        }.run {
            layoutContent = this
        }
        setContentView(layoutContent)

        val drawable: AnimationDrawable = layoutContent.background as AnimationDrawable
        drawable.setEnterFadeDuration(200)
        drawable.setExitFadeDuration(4000)
        drawable.start()

        doAsync {
            Connection.getInstance().disconnect()
            // The callback only logs the JSON response, or "Error" when it is null, and no later
            // step uses the result.
            Connection.request("security/auth/logout", listOf(), Connection.post) {
                Log.d("exit", it?.toJsonString() ?: "Error")
            }
            Device.deleteKeysFile()
            // Failures while clearing folders are caught and logged, so the Realm wipe below still
            // runs.
            try {
                val c = applicationContext
                File(c.filesDir, "documents").clearDir()
                File(c.filesDir, "images").clearDir()
                File(c.filesDir, "voice").clearDir()
            } catch (e: Exception) {
                Log.d("Clear Images", e.toString())
            }
            // The default Realm is opened on this background thread and closed on the same thread
            // once the transaction has committed.
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction {
                it.deleteAll()
            }
            realm.close()
            // Auth is cleared only after the disk and Realm wipes finish. The extra decides the
            // texts, so a run started by an auth error shows the error pick message.
            uiThread {
                Auth.login = null
                Auth.token = null
                if (this@DeleteActivity.intent.getBooleanExtra("authError", false)) {
                    titleTextView.text = resources.getText(R.string.error)
                    subtitleTextView.text = resources.getText(R.string.error_pick)
                } else {
                    titleTextView.text = resources.getText(R.string.logout_title)
                    subtitleTextView.text = resources.getText(R.string.logout_description)
                }
                // Set here rather than in the layout builder, so the user can leave by tapping
                // only once the cleanup is done.
                layoutContent.onClick {
                    this@DeleteActivity.onBackPressed()
                }
            }
        }
    }

    /**
     * Deletes the direct entries of an existing directory. File.delete returns false instead of
     * throwing for a non-empty subdirectory, so nested contents can remain.
     */
    private fun File.clearDir() {
        if(exists() && isDirectory) listFiles().forEach { it.delete() }
    }
}
