/*
 * Lets a user who may post to a stored channel edit its title, description, link and photo. The
 * constructor looks the channel up in the default Realm by the bundle's id and calls dismissCreate
 * when there is no id or the channel lacks posting rights. onCreateView builds the form, and
 * onViewCreated fills it and refills it whenever the managed Channel changes. A photo pick passes
 * through the permission check, onRequestPermissionsResult and onActivityResult before it is
 * uploaded, while the save button sends the text fields through ChannelApi.editChannel.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.makeramen.roundedimageview.RoundedImageView

import io.realm.Realm

import java.io.ByteArrayOutputStream
import java.io.File

import org.jetbrains.anko.UI
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.lines
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedEditText
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.toast
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

import space.pelnerio.api.ChannelApi
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.UiComponents

/**
 * Holds one Realm instance for the fragment's whole life: it is opened when the field is set and
 * closed in onDestroy, after which the managed channel can no longer be read.
 */
class EditChannelFragment(bundle: Bundle): BaseFragment(bundle) {
    val db: Realm = Realm.getDefaultInstance()
    /**
     * Stays -1 unless the bundle carries an "id" key.
     */
    private var id: Int = -1
    /**
     * Null when no id was given or no stored Channel has that id; otherwise a live Realm object
     * that writes and change listeners act on.
     */
    var channel: Channel? = null

    init {
        if (bundle.containsKey("id")) {
            id = bundle.getInt("id")
            // findFirst returns null when nothing matches, so an unknown id leaves channel null.
            channel = db.where(Channel::class.java).equalTo("id", id).findFirst()
        }
        // The comparison with true also catches a null channel, so a missing key, an unknown id
        // and a channel with canPost false or null all lead to dismissCreate.
        if (!bundle.containsKey("id") || channel?.canPost != true) {
            dismissCreate()
        }
    }

    override fun isNavigationOverlapping(): Boolean = true

    /**
     * These views are set only inside onCreateView; any method that touches them before it runs
     * throws UninitializedPropertyAccessException.
     */
    lateinit var channelDescriptionView: EditText
    lateinit var channelLinkView: EditText
    lateinit var channelPhotoProgressBarView: ProgressBar
    lateinit var channelPhotoView: RoundedImageView
    lateinit var channelTitleView: EditText
    lateinit var saveButtonView: Button
    /**
     * Serves as both the permission request code and the gallery request code, so the permission
     * result and the activity result are matched by the same number.
     */
    val requestImageCode = 1001

    /**
     * Overwrites whatever the user has typed with the stored values, so each call from the change
     * listener resets the text fields. It does nothing while channel is null.
     */
    private fun updateData() {
        channel?.also { channelData ->
            channelTitleView.setText(channelData.title)
            channelDescriptionView.setText(channelData.description)
            channelLinkView.setText(channelData.url)
            Photos.loader(channelPhotoView, channelData.photo)
        }
    }

    /**
     * Handles only the gallery result; a cancelled pick or a null channel leaves the screen
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            requestImageCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    channel?.also { channelData ->
                        val channelUrl = channelData.url
                        channelPhotoProgressBarView.visibility = View.VISIBLE

                        // The progress bar is shown before decoding, so the null branch below has
                        // to hide it again.
                        Photos.getImage(parentActivity, data?.data, 512)?.also { img ->
                            doAsync {
                                // Runs off the main thread. Any failure while encoding or writing
                                // the file is caught below, where the progress bar is hidden and
                                // the pick error is shown on the UI thread.
                                try {
                                    val stream = ByteArrayOutputStream()
                                    // Re-encodes the picked bitmap as JPEG at quality 75 into
                                    // memory before anything touches disk.
                                    img.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                                    stream.close()

                                    // Every upload reuses one fixed file name in the app cache.
                                    // createNewFile returns false when the file already exists,
                                    // and writeBytes then overwrites its contents.
                                    val photoFile = File(parentActivity?.applicationContext?.cacheDir, "uc0.jpg")
                                    photoFile.createNewFile()

                                    val bitmapData = stream.toByteArray()
                                    photoFile.writeBytes(bitmapData)

                                    // Posts the file as form data with type set to photo; the
                                    // callback receives the parsed JSON or null.
                                    Connection.upload("channel/$channelUrl/upload", listOf("type" to "photo"), photoFile) { json ->
                                        uiThread {
                                            try {
                                                channelPhotoProgressBarView.visibility = View.GONE

                                                // The reply counts as a success only when "success"
                                                // reads as true after toString, which accepts a
                                                // Boolean true or the text "true", and a "url" key
                                                // is present.
                                                if (json != null && json.containsKey("success") && json.get("success").toString().toBoolean() && json.containsKey("url")) {
                                                    // Writing inside a transaction fires the change
                                                    // listener from onViewCreated, which calls
                                                    // updateData. That reloads the photo and also resets
                                                    // the text fields to their stored values.
                                                    db.executeTransaction {
                                                        channel?.also { channelData ->
                                                            channelData.photo = json.get("url").toString()
                                                        }
                                                    }
                                                } else {
                                                    // Both the failed-reply path and the exception path
                                                    // end in the same pick error toast, and both skip it
                                                    // when the fragment has no activity.
                                                    parentActivity?.also { activity ->
                                                        Toast.makeText(activity, R.string.error_pick, Toast.LENGTH_SHORT).show()
                                                    }
                                                }
                                            } catch (ignore: Exception) {}
                                        }
                                    }
                                } catch (error: Exception) {
                                    uiThread {
                                        channelPhotoProgressBarView.visibility = View.GONE
                                        parentActivity?.also { activity ->
                                            Toast.makeText(activity, R.string.error_pick, Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }
                        } ?: run {
                            // An image that cannot be read ends the loading state with the pick error.
                            channelPhotoProgressBarView.visibility = View.GONE
                            parentActivity?.also { activity ->
                                Toast.makeText(activity, R.string.error_pick, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The action bar holds only the screen title, with a new id generated for it.
     */
    override fun onCreateActionBar(context: Context): View {
        return context.UI {
            themedTextView(R.style.HeadTitle) {
                id = View.generateViewId()
                textResource = R.string.channel_edit
                gravity = Gravity.CENTER_VERTICAL
            }
        }.view
    }

    override fun onCreateView(context: Context): View {
        return context.UI {
            frameLayout {
                scrollView {
                    id = View.generateViewId()

                    relativeLayout {
                        id = View.generateViewId()
                        topPadding = dip(16)
                        // The 72dp bottom padding lets the last fields scroll above the save
                        // button, which sits over the bottom of the same frame.
                        bottomPadding = dip(72)
                        horizontalPadding = dip(20)

                        channelPhotoView = ankoView({ RoundedImageView(it) }, theme = 0) {
                            id = View.generateViewId()
                            // A 30dp radius on a 60dp square rounds the photo into a circle.
                            cornerRadius = dip(30).toFloat()
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            onClick {
                                // The gallery only opens once storage write permission is held.
                                // Otherwise the permission is requested, after a note if it was
                                // denied before, and the pick resumes in
                                // onRequestPermissionsResult.
                                parentActivity?.let { activity ->
                                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        // The rationale toast appears only after an earlier
                                        // denial, yet the request is sent either way.
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            Toast.makeText(activity, R.string.needs_permission_write, Toast.LENGTH_SHORT).show()
                                        }
                                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestImageCode)
                                    } else {
                                        requestImageFromGallery(requestImageCode)
                                    }
                                }
                            }
                        }.lparams {
                            width = dip(60)
                            height = dip(60)
                            rightMargin = dip(20)
                        }

                        // Shares the photo's 60dp size and its top-left spot in the
                        // RelativeLayout, so while visible it sits over the photo during uploads.
                        channelPhotoProgressBarView = progressBar {
                            id = View.generateViewId()
                            visibility = View.GONE
                        }.lparams {
                            width = dip(60)
                            height = dip(60)
                        }

                        themedTextView(R.style.ActionTextView) {
                            id = View.generateViewId()
                            textResource = R.string.edit
                            topPadding = dip(4)
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            onClick {
                                // Routes the label's tap through the photo's click handler, so
                                // both run the same permission check.
                                channelPhotoView.callOnClick()
                            }
                        }.lparams {
                            width = dip(60)
                            height = wrapContent
                            below(channelPhotoView)
                        }

                        linearLayout {
                            id = View.generateViewId()
                            orientation = LinearLayout.VERTICAL

                            channelTitleView = editText {
                                id = View.generateViewId()
                                hintResource = R.string.channel_name
                                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                // The title is capped at 32 characters and the description at 256;
                                // the link field has no length filter here, and its length is
                                // checked only on save.
                                filters = arrayOf(InputFilter.LengthFilter(32))
                                UiComponents.processEditTextStyle(this)
                                typeface = UiComponents.mediumTypeface
                            }

                            channelDescriptionView = editText {
                                id = View.generateViewId()
                                hintResource = R.string.channel_description
                                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                                filters = arrayOf(InputFilter.LengthFilter(256))
                                UiComponents.processEditTextStyle(this)
                            }.lparams {
                                width = matchParent
                                height = wrapContent
                                topMargin = dip(4)
                            }

                            relativeLayout {
                                id = View.generateViewId()

                                // The fixed label sits to the left of the link field, and tapping
                                // it moves focus into the field.
                                val textView = textView {
                                    id = View.generateViewId()
                                    textResource = R.string.site_url
                                    UiComponents.processEditTextStyle(this)
                                    onClick {
                                        channelLinkView.requestFocus()
                                    }
                                }

                                channelLinkView = themedEditText(R.style.EditView) {
                                    id = View.generateViewId()
                                    UiComponents.processEditTextStyle(this)
                                }.lparams {
                                    width = matchParent
                                    height = wrapContent
                                    rightOf(textView)
                                }
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                                topMargin = dip(4)
                            }
                        }.lparams {
                            width = matchParent
                            height = wrapContent
                            rightOf(channelPhotoView)
                        }
                    }
                }

                saveButtonView = button {
                    id = View.generateViewId()
                    textResource = R.string.save_changes
                    verticalPadding = dip(12)
                    lines = 1
                    UiComponents.processButtonStyle(this)
                    onClick {
                        // Validation runs in order: the link first, then the title. Only the first
                        // failing rule is reported, and a failure sends no request.
                        val channelLink = channelLinkView.text.toString()
                        val channelTitle = channelTitleView.text.toString()
                        var channelDescription = channelDescriptionView.text.toString()
                        if (!Auth.checkLogin(channelLink)) {
                            // Any link that Auth.checkLogin rejects gets link_rule_1 when it is
                            // shorter than 5 characters and link_rule_2 otherwise. For example,
                            // "abc" shows rule 1, while a rejected 8-character link shows rule 2.
                            parentActivity?.toast(when { channelLink.length < 5 -> R.string.link_rule_1; else -> R.string.link_rule_2 }); return@onClick
                        } else if (channelTitle.trim().isEmpty()) {
                            // A title made only of spaces counts as empty, so "   " is refused and
                            // the title field takes focus.
                            channelTitleView.requestFocus(); parentActivity?.also { activity -> Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show() }; return@onClick
                        } else {
                            // Clicks are blocked until the editChannel callback sets this back, so
                            // one tap sends at most one request.
                            saveButtonView.isClickable = false

                            channel?.also { channelData ->
                                ChannelApi.editChannel(channelData.url, channelTitle, channelDescription, channelLink) { success, error ->
                                    try {
                                        saveButtonView.isClickable = true

                                        (when {
                                            // Each branch yields a Toast, or null when the
                                            // fragment has no activity, and the single show call
                                            // after the when handles all three. An error string of
                                            // exactly "link" is reported as a taken link, while
                                            // any other error, or none, falls to the generic
                                            // message.
                                            success -> { parentActivity?.let { activity -> Toast.makeText(activity, R.string.information_saved, Toast.LENGTH_SHORT) } }
                                            (error ?: "") == "link" -> { parentActivity?.let { activity -> Toast.makeText(activity, R.string.link_taken, Toast.LENGTH_SHORT) } }
                                            else -> { parentActivity?.let { activity -> Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT) } }
                                        })?.show()
                                    } catch (ignore: Exception) { }
                                }
                            }
                        }
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    gravity = Gravity.BOTTOM
                    verticalMargin = dip(16)
                    horizontalMargin = dip(16)
                }
            }
        }.view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the instance here ends the managed channel and its change listener, so nothing
        // may read channel after this.
        db.close()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant of the first requested permission opens the gallery; a denial or an empty
        // result array ends the flow silently.
        if (requestCode == requestImageCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestImageFromGallery(requestImageCode)
        }
    }

    /**
     * The listener is attached before the first fill, and every later change to the stored Channel
     * refills the form.
     */
    override fun onViewCreated() {
        super.onViewCreated()

        channel?.also { channelData ->
            channelData.addChangeListener<Channel> { _, _ ->
                channel?.also { channelData -> if (channelData.isValid) {
                    updateData()
                } }
            }
        }
        updateData()
    }
}
