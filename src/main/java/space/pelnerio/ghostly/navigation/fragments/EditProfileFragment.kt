/*
 * Lets the signed-in user change their profile photo, name and about text. After the views are
 * built, onViewCreated fills them from the stored Profile whose login matches Auth.login. That
 * Profile is read through a Realm instance opened when the fragment is constructed and closed in
 * onDestroy. Tapping the photo or its edit label checks write-storage permission and then opens
 * the gallery; the permission answer and the picked image are both matched by one request code. A
 * picked image is JPEG-compressed, written to a cache file and uploaded, and the returned URL is
 * shown, while the save button posts name and about text and closes the fragment on success.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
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
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.support.SerializationUtils
import space.pelnerio.ghostly.ui.UiComponents

class EditProfileFragment : BaseFragment() {
    /**
     * Opened at construction and closed in onDestroy; in this class it is only read in
     * onViewCreated, so it must not be touched after onDestroy.
     */
    private val db = Realm.getDefaultInstance()
    /**
     * Spinner shown in the photo's place while a picked image is decoded, compressed and uploaded.
     */
    private lateinit var profilePhotoProgressBarView: ProgressBar
    /**
     * These views are assigned in onCreateView; reading any of them before that throws, since they
     * are lateinit.
     */
    lateinit var profilePhotoView: RoundedImageView
    lateinit var profileNameView: EditText
    lateinit var profileDescriptionView: EditText
    lateinit var saveButtonView: Button
    override fun isNavigationOverlapping() = true

    /**
     * One code serves both the permission request and the gallery pick, so
     * onRequestPermissionsResult and onActivityResult each filter on it.
     */
    private val requestImageCode = 1101

    /**
     * Acts only on this request code with RESULT_OK; a cancelled pick or any other code leaves the
     * spinner and photo as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestImageCode && resultCode == Activity.RESULT_OK) {
            // Shown before Photos.getImage, which runs here on the main thread before the
            // background work starts.
            profilePhotoProgressBarView.visibility = View.VISIBLE
            // If no bitmap comes back, none of the compress and upload work below runs; the spinner
            // is hidden and the pick error shown instead.
            val image = Photos.getImage(parentActivity, data?.data, 512)
            image?.let {
                // Compression, the file write and starting the upload run off the main thread;
                // each uiThread block brings view and toast work back to it.
                doAsync {
                    try {
                        // Compress and save image
                        val stream = ByteArrayOutputStream()
                        // Quality 75 JPEG into memory; closing a ByteArrayOutputStream has no
                        // effect, so toByteArray still returns the full data afterwards.
                        image.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                        stream.close()
                        val cacheDirectory = parentActivity?.applicationContext?.cacheDir
                        // A fixed name, so each pick reuses one cache file; createNewFile just
                        // returns false when it already exists, and writeBytes replaces the
                        // contents either way.
                        val tempFile = File(cacheDirectory, "p0.jpg")
                        tempFile.createNewFile()
                        val bytes = stream.toByteArray()
                        tempFile.writeBytes(bytes)

                        // Upload file
                        Connection.upload("settings/photo", emptyList(), tempFile) { json ->
                            uiThread {
                                // The spinner is hidden whatever the reply, before the success
                                // test.
                                try {
                                    profilePhotoProgressBarView.visibility = View.GONE
                                    // Success needs a non-null reply whose "success" value reads
                                    // as true through toString().toBoolean(), which is
                                    // case-insensitive, plus a "url" key. For example, {"success":
                                    // true, "url": …} loads the photo, while {"success": "yes"} or
                                    // a missing url shows the pick error.
                                    if (json != null && json.containsKey("success") &&
                                            json["success"].toString().toBoolean() && json.containsKey("url")) {
                                        // The URL is passed through
                                        // SerializationUtils.processString before loading, with
                                        // the same false flag used when the stored photo is shown
                                        // in onViewCreated.
                                        Photos.loader(profilePhotoView, SerializationUtils.processString(json["url"]), false)
                                    } else {
                                        parentActivity?.let {
                                            Toast.makeText(it, R.string.error_pick, Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                } catch (error: Exception) {
                                }
                            }
                        }
                    } catch (error: Exception) {
                        // Any exception while compressing, writing the file or starting the upload
                        // lands here, with the same outcome as a failed upload: spinner hidden and
                        // pick error shown.
                        uiThread {
                            profilePhotoProgressBarView.visibility = View.GONE
                            parentActivity?.let {
                                Toast.makeText(it, R.string.error_pick, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            } ?: run {
                profilePhotoProgressBarView.visibility = View.GONE
                parentActivity?.let {
                    Toast.makeText(it, R.string.error_pick, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The action bar holds only the screen title, centred vertically.
     */
    override fun onCreateActionBar(context: Context): View {
        return context.UI {
            textView(theme = R.style.HeadTitle) {
                id = View.generateViewId()
                textResource = R.string.edit_profile_title
                gravity = Gravity.CENTER_VERTICAL
            }
        }.view
    }

    /**
     * The save button sits in the outer frame layout above the scroll view, pinned to the bottom.
     * The 72dp bottom padding inside the scroll lets the last field scroll clear of it.
     */
    override fun onCreateView(context: Context): View {
        return context.UI {
            frameLayout {
                scrollView {
                    id = View.generateViewId()
                    relativeLayout {
                        id = View.generateViewId()
                        topPadding = dip(16)
                        bottomPadding = dip(72)
                        horizontalPadding = dip(20)
                        profilePhotoView = ankoView({ RoundedImageView(it) }, theme = 0) {
                            id = View.generateViewId()
                            // A 30dp radius on a 60dp square makes the photo a circle.
                            cornerRadius = dip(30).toFloat()
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            onClick {
                                // The gallery opens only once write-storage permission is held;
                                // otherwise the permission is requested (after a note, if it was
                                // denied before) and the answer arrives in
                                // onRequestPermissionsResult.
                                parentActivity?.let { parentActivity ->
                                    if (ContextCompat.checkSelfPermission(parentActivity,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(parentActivity,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            Toast.makeText(parentActivity, R.string.needs_permission_write, Toast.LENGTH_SHORT).show()
                                        }
                                        ActivityCompat.requestPermissions(parentActivity,
                                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestImageCode)
                                    } else {
                                        // The code passed here is the one onActivityResult checks
                                        // before handling the picked image.
                                        requestImageFromGallery(requestImageCode)
                                    }
                                }
                            }
                        }.lparams(width = dip(60), height = dip(60)) {
                            rightMargin = dip(20)
                        }
                        // Same 60dp box as the photo and no position rule, so it occupies the
                        // photo's top-left spot.
                        profilePhotoProgressBarView = progressBar {
                            id = View.generateViewId()
                            visibility = View.GONE
                        }.lparams(width = dip(60), height = dip(60))
                        textView(theme = R.style.ActionTextView) {
                            id = View.generateViewId()
                            textResource = R.string.edit
                            topPadding = dip(4)
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            onClick {
                                // The label just replays the photo's click, so both follow the
                                // same permission-then-gallery path.
                                profilePhotoView.callOnClick()
                            }
                        }.lparams(width = dip(60), height = wrapContent) {
                            // 60dp wide like the photo, so the label lines up in the same column
                            // under it.
                            below(profilePhotoView)
                        }
                        linearLayout {
                            id = View.generateViewId()
                            orientation = LinearLayout.VERTICAL
                            // The name is capped at 32 characters with words capitalised; the
                            // description below allows 256 characters and multi-line,
                            // auto-corrected input.
                            profileNameView = editText {
                                id = View.generateViewId()
                                hintResource = R.string.name
                                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                filters = arrayOf(InputFilter.LengthFilter(32))
                                UiComponents.processEditTextStyle(this)
                                typeface = UiComponents.mediumTypeface
                            }
                            profileDescriptionView = editText {
                                id = View.generateViewId()
                                hintResource = R.string.about_profile
                                inputType = InputType.TYPE_CLASS_TEXT or
                                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                filters = arrayOf(InputFilter.LengthFilter(256))
                                UiComponents.processEditTextStyle(this)
                            }.lparams(width = matchParent) {
                                topMargin = dip(4)
                            }
                        }.lparams(width = matchParent, height = wrapContent) {
                            // Placed right of the photo; the photo's 20dp right margin gives the
                            // gap between them.
                            rightOf(profilePhotoView)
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
                        // Blocks repeat taps while the request is pending; the callback restores
                        // clickability on every outcome, success or not.
                        saveButtonView.isClickable = false
                        // Sends the current Editable contents of both fields, about first and then
                        // name, as a POST.
                        Connection.request("settings/profile", listOf("about" to profileDescriptionView.text,
                                "name" to profileNameView.text), Connection.post) { json ->
                            saveButtonView.isClickable = true
                            // The same success test as the photo upload, without the url
                            // requirement.
                            if (json != null && json.containsKey("success") &&
                                    json["success"].toString().toBoolean()) {
                                try {
                                    val toast = Toast.makeText(ctx, resources.getText(R.string.information_saved),
                                            Toast.LENGTH_SHORT)
                                    toast.show()
                                    // The fragment closes only after a successful save; on failure
                                    // it stays open with the typed text kept.
                                    closeFragment()
                                } catch (error: Exception) {
                                }
                            } else {
                                parentActivity?.let {
                                    Toast.makeText(it, R.string.error, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    gravity = Gravity.BOTTOM
                    verticalMargin = dip(16)
                    horizontalMargin = dip(16)
                }
            }
        }.view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the Realm opened in the field initialiser.
        db.close()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read because only one permission was asked for; an empty array,
        // as from an interrupted request, does nothing.
        if (requestCode == requestImageCode && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestImageFromGallery(requestImageCode)
        }
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // findFirst yields null when no Profile has this login, and then the fields keep their
        // hints and the photo stays unset.
        db.where(Profile::class.java)
                .equalTo("login", Auth.login).findFirst()?.let {
                    Photos.loader(profilePhotoView, it.photo, false)
                    // A null name or about is shown as empty text rather than the word null.
                    profileNameView.setText(it.name ?: "")
                    profileDescriptionView.setText(it.about ?: "")
                }
    }
}
