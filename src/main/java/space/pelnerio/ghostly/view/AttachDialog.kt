/*
 * Shows a bottom sheet that lets the user attach a gallery photo, a camera photo or any file to a
 * chat dialog, and sends it through Connection. The layout is built in code with two panels: a
 * main menu, holding a horizontal strip of recent gallery photos and three action rows, and a send
 * panel with a rounded preview and a caption field; toggleMenu swaps between them. Each action row
 * first checks runtime permissions. It then starts an external activity whose result comes back in
 * onActivityResult under the same request code, or it retries from onRequestPermissionsResult once
 * permission is granted. Picked or captured images end up in attachedBitmap, which
 * recalculateSize, the preview and the send button all read; files are sent at once without a
 * preview.
 */
package space.pelnerio.ghostly.view

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.makeramen.roundedimageview.RoundedImageView
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.endOf
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.margin
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.nestedScrollView
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.FileManager
import space.pelnerio.ghostly.support.Helpers
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.UiComponents
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Expects a dialogId argument and an optional replyId; when dialogId is absent, a picked photo
 * goes to the host activity instead of being sent.
 */
class AttachDialog : BottomSheetDialogFragment() {

    /**
     * Absolute path of the file handed to the camera app. takePhoto sets it just before the camera
     * starts, and onActivityResult and scanActualPhoto read it back, so it stays empty until a
     * photo is requested.
     */
    private var currentCameraPath = ""

    /**
     * Target dialog for sendPhoto and sendDocument; the empty value, used when the argument is
     * absent, makes toggleMenu hand the photo to the host activity and dismiss instead.
     */
    private lateinit var dialogId: String
    /**
     * Optional reply id passed unchanged to both send calls; null when the argument was not
     * supplied.
     */
    private var reply: String? = null

    /**
     * Main panel, visible at start; toggleMenu hides it when a photo is ready to send.
     */
    private lateinit var mainMenu: LinearLayout
    /**
     * Horizontal strip of recent gallery photos; it stays hidden with zero alpha until
     * onViewCreated finds at least one photo.
     */
    private lateinit var lastPhotos: RecyclerView
    private lateinit var delimiterLastPhotos: View

    /**
     * Send panel, hidden at start and shown by toggleMenu(false) once attachedBitmap holds an
     * image.
     */
    private lateinit var sendPhotoMenu: LinearLayout
    private lateinit var photo: RoundedImageView
    private lateinit var sendPhotoButton: View
    private lateinit var attachDescription: EditText
    /**
     * Image to send, filled by the photo strip, the picker or the camera path; while it is null
     * the send button sends nothing and only dismisses.
     */
    private var attachedBitmap: Bitmap? = null

    companion object {
        /**
         * Every photo send overwrites this single cache file, so only the latest compressed image
         * is kept on disk.
         */
        const val cachedAttachName = "attach-dialog-0.jpg"
        const val dialogIdArgument = "dialogId"
        const val replyIdArgument = "replyId"
        /**
         * These codes serve both as permission request codes and as activity request codes, so
         * onActivityResult and onRequestPermissionsResult dispatch on the same values.
         */
        const val requestStorage = 1001
        const val requestCamera = 1002
        const val requestStorageFile = 1003
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // A missing argument becomes the empty string instead of a crash, which is the case
        // toggleMenu checks for.
        dialogId = arguments?.getString(dialogIdArgument) ?: ""
        reply = arguments?.getString(replyIdArgument)
        return UI {
                nestedScrollView {
                    backgroundColorResource = R.color.colorWhite
                    relativeLayout {
                        // Both panels sit in one RelativeLayout, and toggleMenu keeps exactly one
                        // of them visible.
                        sendPhotoMenu = linearLayout {
                            id = View.generateViewId()
                            orientation = LinearLayout.VERTICAL
                            visibility = View.GONE
                            relativeLayout {
                                // recalculateSize replaces these layout params once a bitmap's
                                // size is known.
                                photo = roundedImageView {
                                    id = View.generateViewId()
                                    cornerRadius = context.dip(14).toFloat()
                                }.lparams(matchParent, wrapContent)
                                setPadding(dip(16), dip(16), dip(16), dip(16))
                            }.lparams(matchParent)
                            view {
                                backgroundColorResource = R.color.colorDelimiter
                            }.lparams(matchParent, 1)
                            relativeLayout {
                                id = View.generateViewId()
                                minimumHeight = context.dip(56)
                                clipChildren = false
                                clipToPadding = false
                                sendPhotoButton = circleButtonView {
                                    id = View.generateViewId()
                                    setCircleColor(UiComponents.colorAction)
                                    setIcon(R.drawable.ic_round_arrow_upward_24px, Color.WHITE)
                                    // The button is disabled first so a second tap cannot start
                                    // another compress-and-send while the first is still running
                                    // in the background.
                                    onClick {
                                        sendPhotoButton.isClickable = false
                                        doAsync {
                                            // Compresses to JPEG at quality 60, replaces any
                                            // earlier cache file of the same name and passes that
                                            // file, the caption text and the reply id to
                                            // Connection.sendPhoto; with no bitmap nothing is
                                            // sent, but the sheet still closes.
                                            if (attachedBitmap != null) {
                                                val stream = ByteArrayOutputStream()
                                                attachedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 60, stream)
                                                val file = File(App.context?.cacheDir, cachedAttachName)
                                                if (file.exists()) file.delete()
                                                file.createNewFile()
                                                file.writeBytes(stream.toByteArray())
                                                Connection.getInstance().sendPhoto(dialogId, attachDescription.text.toString(), file, reply)
                                            }
                                            // Back on the main thread, it calls
                                            // ReplyView.cancelReply, re-enables the button and
                                            // dismisses the sheet, whether or not a photo was
                                            // sent.
                                            uiThread {
                                                ReplyView.cancelReply()
                                                sendPhotoButton.isClickable = true
                                                dismiss()
                                            }
                                        }
                                    }
                                }.lparams(context.dip(32), context.dip(32)) {
                                    marginStart = context.dip(10)
                                    addRule(RelativeLayout.ALIGN_PARENT_END)
                                    addRule(RelativeLayout.CENTER_VERTICAL)
                                    marginEnd = context.dip(14)
                                    verticalMargin = context.dip(8)
                                }
                                attachDescription = editText {
                                    id = View.generateViewId()
                                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                                    setBackgroundResource(R.drawable.simple_input)
                                    textSize = 16f
                                    setSingleLine(true)
                                    maxLines = 1
                                    // Captions are cut off at 256 characters as the user types.
                                    filters = arrayOf(InputFilter.LengthFilter(256))
                                    textColorResource = R.color.colorBlack80
                                    hintTextColor = ContextCompat.getColor(context, R.color.colorBlack50)
                                    setHint(R.string.message_text)
                                    setPaddingRelative(0, context.dip(4), 0, context.dip(4))
                                    minHeight = 0
                                }.lparams(matchParent) {
                                    addRule(RelativeLayout.ALIGN_PARENT_START)
                                    endOf(sendPhotoButton)
                                    addRule(RelativeLayout.CENTER_VERTICAL)
                                    marginStart = context.dip(12)
                                    // The end margin keeps the text clear of the send button,
                                    // which is aligned to the parent's end.
                                    marginEnd = context.dip(54)
                                }
                            }
                        }
                        mainMenu = linearLayout {
                            id = View.generateViewId()
                            orientation = LinearLayout.VERTICAL
                            // Hidden and transparent here so that onViewCreated can fade it in
                            // only when there are photos to show.
                            lastPhotos = recyclerView {
                                visibility = View.GONE
                                alpha = 0f
                                clipToPadding = false
                                setPaddingRelative(context.dip(7), context.dip(14), context.dip(7), context.dip(14))
                                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                            }.lparams(matchParent)
                            view {
                                visibility = View.GONE
                                alpha = 0f
                                backgroundColorResource = R.color.colorDelimiter
                                delimiterLastPhotos = this
                            }.lparams(matchParent, 1)
                            linearLayout {
                                imageView(R.drawable.ic_round_insert_photo_24px) {
                                    setColorFilter(ContextCompat.getColor(context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                                    scaleType = ImageView.ScaleType.FIT_XY
                                }.lparams(context.dip(16), context.dip(16)) {
                                    margin = context.dip(18)
                                }
                                textView(R.string.open_gallery) {
                                    this.typeface = typeface
                                    textSize = 16f
                                    textColorResource = R.color.colorBlack70
                                }.lparams(wrapContent, wrapContent) {
                                    gravity = Gravity.CENTER_VERTICAL
                                }
                                id = View.generateViewId()
                                isClickable = true
                                isFocusable = true
                                // Opens the image picker, asking for storage permission first if
                                // needed; the two rows below follow the same pattern for the
                                // camera and for any file.
                                onClick { requestPermissionStorage(true) }
                                // The selectable background is applied only on API levels above
                                // 21; on older versions the row gets no pressed-state background
                                // from this code.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                                    val outValue = TypedValue()
                                    context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
                                    setBackgroundResource(outValue.resourceId)
                                }
                            }.lparams(matchParent, wrapContent)
                            view {
                                backgroundColorResource = R.color.colorDelimiter
                            }.lparams(matchParent, 1)
                            linearLayout {
                                imageView(R.drawable.ic_round_photo_camera_24px) {
                                    setColorFilter(ContextCompat.getColor(context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                                    scaleType = ImageView.ScaleType.FIT_XY
                                }.lparams(context.dip(16), context.dip(16)) {
                                    margin = context.dip(18)
                                }
                                textView(R.string.take_photo) {
                                    this.typeface = typeface
                                    textSize = 16f
                                    textColorResource = R.color.colorBlack70
                                }.lparams(wrapContent, wrapContent) {
                                    gravity = Gravity.CENTER_VERTICAL
                                }
                                id = View.generateViewId()
                                isClickable = true
                                isFocusable = true
                                onClick { requestPermissionCamera() }
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                                    val outValue = TypedValue()
                                    context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
                                    setBackgroundResource(outValue.resourceId)
                                }
                            }.lparams(matchParent, wrapContent)
                            view {
                                backgroundColorResource = R.color.colorDelimiter
                            }.lparams(matchParent, 1)
                            linearLayout {
                                imageView(R.drawable.ic_insert_drive_file_black_24dp) {
                                    setColorFilter(ContextCompat.getColor(context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                                    scaleType = ImageView.ScaleType.FIT_XY
                                }.lparams(context.dip(16), context.dip(16)) {
                                    margin = context.dip(18)
                                }
                                textView(R.string.select_file) {
                                    this.typeface = typeface
                                    textSize = 16f
                                    textColorResource = R.color.colorBlack70
                                }.lparams(wrapContent, wrapContent) {
                                    gravity = Gravity.CENTER_VERTICAL
                                }
                                id = View.generateViewId()
                                isClickable = true
                                isFocusable = true
                                // false selects the any-type picker, whose result is sent directly
                                // as a document.
                                onClick { requestPermissionStorage(false) }
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                                    val outValue = TypedValue()
                                    context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
                                    setBackgroundResource(outValue.resourceId)
                                }
                            }.lparams(matchParent, wrapContent)
                        }
                    }.lparams(matchParent, wrapContent)
                }
            }.view
    }

    /**
     * Loads recent photos off the main thread and, if there are any, installs the adapter and
     * fades in the strip and its delimiter; nothing appears when the list is empty, for example
     * when storage permission is not granted.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        doAsync {
            val photos = getLastPhotos()
            if (photos.isNotEmpty()) {
                requireActivity().runOnUiThread {
                    // Tapping a thumbnail decodes that photo at a reduced scale, rotates it by its
                    // EXIF orientation and switches to the send panel; any failure is only logged
                    // and the menu stays as it is.
                    lastPhotos.adapter = LastPhotosAdapter(photos) {
                        try {
                            val exif = ExifInterface(it.path)
                            // Width and height from MediaStore are used when positive; a stored 0
                            // falls back to the EXIF image width or length tag, and to 0 if that
                            // tag is absent too.
                            val widthHeight = Photos.calculateScale(1980, if (it.width > 0) it.width else exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0), if (it.height > 0) it.height else exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0))
                            val scaledBitmap = Photos.getScaledBitmap(it.path, it.width / widthHeight[0])
                            // The EXIF orientation is read with a default of 0, so a photo without
                            // the tag is passed to rotateBitmap with 0.
                            attachedBitmap = Photos.rotateBitmap(scaledBitmap!!, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
                            recalculateSize()
                            photo.setImageBitmap(attachedBitmap)
                            toggleMenu(false)
                        } catch (e: Exception) {
                            Log.d("openPhoto", e.toString())
                        }
                    }
                    // Visibility is set before the alpha animates from 0 to 1; otherwise the fade
                    // would run on a view that is not drawn.
                    delimiterLastPhotos.visibility = View.VISIBLE
                    lastPhotos.visibility = View.VISIBLE
                    delimiterLastPhotos.animate().alpha(1f).start()
                    lastPhotos.animate().alpha(1f).start()
                }
            }
        }
    }

    /**
     * Queries MediaStore for images, newest DATE_TAKEN first, and returns up to 51 entries whose
     * files still exist on disk. The query runs only when WRITE_EXTERNAL_STORAGE is granted;
     * without it, or on any exception, the list is empty or holds whatever was read before the
     * failure.
     */
    private fun getLastPhotos(): ArrayList<GalleryPhoto> {
        val photos = ArrayList<GalleryPhoto>()
        try {
            if (activity != null && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.ORIENTATION)
                val cur = activity!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")
                if (cur != null) {
                    val heightIndex = cur.getColumnIndex(MediaStore.Images.Media.HEIGHT)
                    val widthIndex = cur.getColumnIndex(MediaStore.Images.Media.WIDTH)
                    val orientationIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION)
                    val dataColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA)
                    // The size check runs before each add, so adding stops once the list reaches
                    // 51: at size 50, one more photo is still added.
                    while (cur.moveToNext() && photos.size <= 50) {
                        // Rows whose DATA path no longer points to an existing file are skipped
                        // and do not count toward the limit.
                        val file = File(cur.getString(dataColumnIndex))
                        if (file.exists())
                            // The third argument is the stored width divided by 90 dp in pixels,
                            // using integer division; for example, a 4000 px wide photo on a
                            // density 3 screen, where 90 dp is 270 px, gives 14.
                            photos.add(GalleryPhoto(Uri.fromFile(file), cur.getString(dataColumnIndex), cur.getInt(widthIndex) / requireActivity().dip(90), cur.getInt(widthIndex), cur.getInt(heightIndex), cur.getInt(orientationIndex)))
                    }
                    cur.close()
                }
            }
        } catch (e: Exception) {
            Log.d("getLastPhotos", e.toString())
        }
        return photos
    }

    /**
     * Starts either an image picker (ACTION_PICK on internal images) under requestStorage or a
     * content picker for any type under requestStorageFile. If no installed app can handle the
     * intent, nothing happens and the user sees no message.
     */
    private fun openGallery(selectPhoto: Boolean = true) {
        if (activity != null) {
            val intent = if (selectPhoto) Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI) else Intent(Intent.ACTION_GET_CONTENT)
            if (selectPhoto) {
                intent.type = "image/*"
                if (intent.resolveActivity(requireActivity().packageManager) != null) {
                    startActivityForResult(intent, requestStorage)
                }
            } else {
                intent.type = "*/*"
                if (intent.resolveActivity(requireActivity().packageManager) != null) {
                    startActivityForResult(intent, requestStorageFile)
                }
            }
        }
    }

    /**
     * Sizes the preview from the bitmap's width and height against the screen width minus 80 dp,
     * then centers it in its parent. For a 1080 px screen at density 2.625, 80 dp is 210 px, so
     * 870 is passed. Does nothing when no bitmap is attached.
     */
    private fun recalculateSize() {
        if (attachedBitmap != null) {
            val itemSize = Photos.calculateScale(Resources.getSystem().displayMetrics.widthPixels - App.context!!.dip(80), attachedBitmap!!.width, attachedBitmap!!.height)
            val p = RelativeLayout.LayoutParams(itemSize[0], itemSize[1])
            p.addRule(RelativeLayout.CENTER_IN_PARENT)
            photo.layoutParams = p
        }
    }

    /**
     * Wraps the default bottom sheet dialog so that, once it is shown, the window resizes for the
     * soft keyboard to keep the caption field visible, sits at the bottom, and can be hidden by
     * dragging down.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        bottomSheetDialog.setOnShowListener {
            // design_bottom_sheet is the Material library's container for the sheet content; if it
            // is not found, the behaviour is left as it is.
            val parentLayout = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            dialog?.window?.setGravity(Gravity.BOTTOM)

            if (parentLayout != null) {
                val behaviour = BottomSheetBehavior.from(parentLayout)
                behaviour.isHideable = true
            }
        }
        return bottomSheetDialog
    }

    /**
     * Creates a file in the app's external pictures folder, passes it to the camera app through
     * the FileProvider authority and records its path before starting the capture, so
     * onActivityResult can read the full image from disk. If the file cannot be created or the
     * provider rejects it, the error is logged and a toast is shown.
     */
    private fun takePhoto() {
        if (activity != null) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(requireActivity().packageManager) != null) {
                try {
                    val photoFile: File = createTempFile()
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireActivity(), "space.pelnerio.ghostly.provider", photoFile))
                    currentCameraPath = photoFile.absolutePath
                    startActivityForResult(intent, requestCamera)
                } catch (e: Exception) {
                    Log.d("takePhoto: Attach", e.toString())
                    Toast.makeText(requireActivity(), R.string.error_pick, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Builds a name from a fixed prefix and the current local time. File.createTempFile then adds
     * random digits and the .jpg suffix, so repeated calls in the same second get distinct files.
     * When no activity is attached, or external storage is unavailable, storageDir is null and the
     * file goes to the default temporary directory.
     */
    @Throws(IOException::class)
    private fun createTempFile(): File {
        val filePrefix = "photo_1_"
        val timeStamp = SimpleDateFormat("yyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "${filePrefix}$timeStamp"

        val storageDir: File? = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Asks the media scanner to index the file at currentCameraPath; this runs only after a camera
     * path has been recorded.
     */
    private fun scanActualPhoto() {
        if (currentCameraPath.isNotEmpty()) {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val f = File(currentCameraPath)
            mediaScanIntent.data = Uri.fromFile(f)
            activity?.sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * Opens the picker at once when storage permission is held. Otherwise it requests the
     * permission under the code matching the chosen picker, so onRequestPermissionsResult reopens
     * the same one. When the system says a rationale should be shown, no request is made and the
     * tap has no effect.
     */
    private fun requestPermissionStorage(selectPhoto: Boolean = true) {
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), if (selectPhoto) requestStorage else requestStorageFile)
            } else {
                openGallery(selectPhoto)
            }
        }

    }

    /**
     * Takes a photo only when both storage and camera permission are held. Otherwise it requests
     * both together under requestCamera, unless the system wants a rationale for both, in which
     * case nothing happens.
     */
    private fun requestPermissionCamera() {
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                takePhoto()
            else if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA))
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), requestCamera)
        }
    }

    /**
     * show true returns to the main menu; false shows the send panel. With an empty dialogId, the
     * current bitmap, which may be null, goes to the host activity if it implements IAttachEvents,
     * and the sheet is dismissed; the panel visibility below is still switched afterwards.
     */
    private fun toggleMenu(show: Boolean) {
        if (dialogId.isEmpty()) {
            if (activity is IAttachEvents)
                (activity as IAttachEvents).onPhotoSelected(attachedBitmap)
            dismiss()
        }
        if (show) {
            sendPhotoMenu.visibility = View.GONE
            mainMenu.visibility = View.VISIBLE
        } else {
            sendPhotoMenu.visibility = View.VISIBLE
            mainMenu.visibility = View.GONE
        }
    }

    /**
     * Ignores any result other than RESULT_OK, so a cancelled picker or camera leaves the sheet as
     * it was. A picked image is decoded on the main thread, a camera photo in the background, and
     * a picked file is copied and sent at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            requestStorage -> {
                // If decoding returns null, the preview and panels are left unchanged.
                attachedBitmap = Photos.getImage(App.context!!, data!!.data!!)
                if (attachedBitmap != null) {
                    photo.setImageBitmap(attachedBitmap)
                    recalculateSize()
                    toggleMenu(false)
                }
            }
            requestCamera -> {
                // Decoding a full camera image runs in the background: the bitmap goes through
                // Photos.crop with 1980 and is rotated by its EXIF orientation, and the file is
                // deleted once the bitmap is in memory.
                doAsync {
                    try {
                        attachedBitmap = Photos.rotateBitmap(Photos.crop(BitmapFactory.decodeFile(currentCameraPath), 1980), ExifInterface(currentCameraPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
                        val file = File(currentCameraPath)
                        if (file.isFile && file.exists())
                            file.delete()
                        Log.d("filePath", currentCameraPath)
                        // The view updates run on the main thread and are skipped when decoding
                        // produced no bitmap.
                        uiThread {
                            if (attachedBitmap != null) {
                                recalculateSize()
                                photo.setImageBitmap(attachedBitmap)
                                toggleMenu(false)
                                scanActualPhoto()
                            }
                        }
                    } catch (e: Exception) {
                        // A decoding or EXIF error thrown before the assignment leaves
                        // attachedBitmap as it was, and the pick error toast is shown on the main
                        // thread.
                        Log.d("takePhoto: Attach", e.toString())
                        uiThread { Toast.makeText(requireActivity(), R.string.error_pick, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
            requestStorageFile -> {
                // A null result from FileManager.copyFile is reported with an error text that
                // embeds 33554432 formatted by Helpers.formatFileSize, and the sheet stays open.
                val file = FileManager.copyFile(data?.data, context)
                if (file == null) {
                    val err: String =
                        resources.getString(R.string.select_file_error, Helpers.formatFileSize(33554432))
                    Toast.makeText(requireActivity(), err, Toast.LENGTH_SHORT).show()
                    return
                }
                // A name with no x is kept whole; a name such as 17X3report.pdf splits at the X,
                // ignoring case, into 17 and 3report.pdf, so 3report.pdf is sent.
                var name = file.name
                // keep only the part after the first "x" of the copied file's name
                name = name.split("x", limit = 2, ignoreCase = true).last()
                // Unlike photos, documents are sent from here with no preview or caption, and
                // ReplyView.cancelReply is called before the sheet closes.
                Connection.getInstance().sendDocument(dialogId, name, file, reply)
                ReplyView.cancelReply()
                dismiss()
            }
        }
    }

    /**
     * Each granted request resumes the action that asked for it. Only the first entry of
     * grantResults is checked; for requestCamera that is the storage permission, since
     * requestPermissionCamera lists it first. Denied or empty results leave the sheet as it is.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            requestStorage -> if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) openGallery(true)
            requestCamera -> if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) takePhoto()
            requestStorageFile -> if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) openGallery(false)
        }
    }

    /**
     * Only defers to the base class; no fields are cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
