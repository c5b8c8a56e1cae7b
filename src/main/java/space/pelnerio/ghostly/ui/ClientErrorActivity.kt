/*
 * Shows a full-screen message picked by the integer "type" extra, or passes control on to
 * DeleteActivity. onCreate builds a gradient RelativeLayout with a centred title and a subtitle
 * under it, and keeps the views in fields. It then sets the account status held by Connection to
 * -1 and replaces the placeholder texts according to the type. Finally it starts the background
 * animation. Tapping anywhere or pressing back closes the screen.
 */
package space.pelnerio.ghostly.ui

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomOf
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.support.BaseActivity

class ClientErrorActivity: BaseActivity() {
    /**
     * Values matched against the "type" extra. Callers must use these numbers: authError is 3 and
     * loginError is 4, so the order shown is not numeric.
     */
    companion object {
        const val blocked = 1
        const val update = 2
        const val loginError = 4
        const val authError = 3
    }

    private lateinit var layoutContent: RelativeLayout
    private lateinit var titleTextView: TextView
    private lateinit var subtitleTextView: TextView

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The whole layout is the click target, so a tap anywhere calls onBackPressed and
        // finishes.
        relativeLayout {
            id = View.generateViewId()
            backgroundResource = R.drawable.gradients
            setOnClickListener {
                onBackPressed()
            }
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
        // This runs on every entry, before the type is checked, so even an unknown type leaves the
        // status at -1.
        Connection.getInstance().accountStatus.value = -1

        // With no extras the safe call gives null. With extras but no "type" key, getInt gives 0.
        // Both fall through to else and finish.
        when(this@ClientErrorActivity.intent?.extras?.getInt("type")) {
            blocked -> {
                titleTextView.text = resources.getString(R.string.you_blocked)
                subtitleTextView.text = resources.getString(R.string.you_blocked_text)
            }
            update -> {
                titleTextView.text = resources.getString(R.string.need_update)
                subtitleTextView.text = resources.getString(R.string.need_update_text)
            }
            loginError -> {
                titleTextView.text = resources.getString(R.string.error)
                subtitleTextView.text = resources.getString(R.string.error_pick)
            }
            // Sends the task to the background and opens DeleteActivity with authError=true. That
            // screen then wipes local data and shows the error texts itself.
            authError -> {
                moveTaskToBack(true)
                startActivity<DeleteActivity>("authError" to true)
                finish()
            }
            else -> {
                finish()
            }
        }

        // The cast requires the gradients resource to be an animation list. A 200 ms fade-in and
        // 4000 ms fade-out blend one gradient frame into the next.
        val drawable: AnimationDrawable = layoutContent.background as AnimationDrawable
        drawable.setEnterFadeDuration(200)
        drawable.setExitFadeDuration(4000)
        drawable.start()
    }
}
