/*
 * Lists the user's conversations, most recent message first, so shared content can be sent to one
 * of them. Tapping a row sends any text from the fragment's bundle at once. If the bundle also
 * holds one or more images, the list fades out behind a spinner, and each image is re-encoded to a
 * cached JPEG and uploaded on a background thread. The chosen conversation opens last. The Realm
 * instance and its sorted results are created with the fragment, feed the list adapter, and stay
 * open until onDestroy.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.Sort

import java.io.ByteArrayOutputStream
import java.io.File

import org.jetbrains.anko.UI
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.recyclerview.v7.recyclerView

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.DialogsAdapter
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.Photos

/**
 * The bundle holds the shared payload under "text", "image" (one Uri) or "images" (a Uri list). It
 * is kept as a property because the row listener reads it only when a conversation is tapped.
 */
class ShareFragment(val bundle: Bundle) : BaseFragment(bundle) {
    private val db = Realm.getDefaultInstance()

    /**
     * Live results sorted by lastMessage.time descending, so the conversation with the newest
     * message sits at position 0. The insertion observer below relies on this ordering.
     */
    private val query = db.where(Dialog::class.java).sort("lastMessage.time", Sort.DESCENDING).findAll()

    private var titleView: TextView? = null

    private lateinit var dialogsRecyclerView: RecyclerView

    private var noDialogs: TextView? = null

    private lateinit var sendingProgressBar: ProgressBar

    fun openDialogFragment(fromId: String) {
        val bundle = Bundle()
        bundle.putString("id", fromId)
        openFragment(DialogFragment(bundle), true)
    }

    /**
     * Runs on the background thread started in openDialog and does blocking file and network work.
     * Any exception is logged and swallowed, so one failing image does not stop the loop over the
     * remaining ones.
     */
    fun sendImage(id: String, uri: Uri) {
        try {
            val context = activity
            // If the fragment is no longer attached, the activity is null and the image is skipped
            // without a log entry.
            if (context != null) {
                // The current time in milliseconds keeps names distinct between calls. The
                // delete-then-create step still leaves an empty file if a name repeats.
                val tempFile = File(context.cacheDir, "image_" + System.currentTimeMillis())
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                tempFile.createNewFile()
                val image = Photos.getImage(context, uri, 1920)
                if (image != null) {
                    val outputStream = ByteArrayOutputStream()
                    // JPEG quality 65 of 100. The bytes are fully buffered in memory before being
                    // written to the cache file.
                    image.compress(Bitmap.CompressFormat.JPEG, 65, outputStream)
                    val bytes = outputStream.toByteArray()
                    tempFile.writeBytes(bytes)
                    outputStream.close()
                    image.recycle()
                    // The upload starts only after the file holds the complete JPEG. If the bitmap
                    // could not be loaded, nothing is uploaded and the empty temp file remains.
                    Connection.getInstance().sendPhoto(id, "", tempFile)
                }
            }
        } catch (ex: Exception) {
            Log.d("sendImage", ex.toString())
        }
    }

    override fun isNavigationOverlapping(): Boolean = true

    override fun onCreateActionBar(context: Context): View {
        return context.UI {
            themedTextView(R.style.HeadTitle) {
                id = View.generateViewId()
                gravity = Gravity.CENTER_VERTICAL
                textResource = R.string.select_chat
            }.apply {
                titleView = this
            }
        }.view
    }

    override fun onCreateView(context: Context): View {
        return context.UI {
            frameLayout {
                noDialogs = textView {
                    id = View.generateViewId()
                    textResource = R.string.nothing_to_show
                    textColorResource = R.color.colorBlack50
                    textSize = 16f
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // Shown only while there is no conversation to pick; a first one arriving hides it.
                    visibility = if (query.isEmpty()) View.VISIBLE else View.GONE
                    setPadding(0, dip(56), 0, 0)
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.CENTER
                }
          
                // Starts transparent and gone. openDialog makes it visible, then fades it in over
                // 200 ms while the list fades out, so the user cannot pick a second conversation
                // during uploads.
                sendingProgressBar = progressBar {
                    id = View.generateViewId()
                    alpha = 0f
                    visibility = View.GONE
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.CENTER
                }

                dialogsRecyclerView = recyclerView {
                    id = View.generateViewId()
                    val linearLayoutManager = LinearLayoutManager(context)
                    layoutManager = linearLayoutManager
                    itemAnimator = null
                    adapter = DialogsAdapter(query, object: DialogsAdapter.DialogsAdapterListener {
                        override fun openDialogMenu(dialog: Dialog) {

                        }

                        override fun openDialog(id: String) {
                            // Text is sent before any image and does not depend on whether images
                            // are present.
                            val text = bundle.getString("text")
                            if (text != null) {
                                Connection.getInstance().sendMessage(id, text)
                            }
                            try {
                                if (bundle.containsKey("image") || bundle.containsKey("images")) {
                                    sendingProgressBar.visibility = View.VISIBLE
                                    sendingProgressBar.animate().alpha(1f).setDuration(200).start()
                                    dialogsRecyclerView.animate().alpha(0f).setDuration(200).start()
                                    // Images are prepared and uploaded off the main thread
                                    doAsync {
                                        // "image" is checked first, so if both keys are present
                                        // only the single image is sent and the list is ignored.
                                        if (bundle.containsKey("image")) {
                                            val uri = bundle.getParcelable<Uri>("image")
                                            if (uri != null) {
                                                sendImage(id, uri)
                                            }
                                        } else if (bundle.containsKey("images")) {
                                            val uris = bundle.getParcelableArrayList<Uri>("images")
                                            if (uris != null) {
                                                for (uri in uris) {
                                                    sendImage(id, uri)
                                                }
                                            }
                                        }
                                        // Opening the conversation must happen on the main thread.
                                        // It runs only after every sendImage call has returned,
                                        // including failed ones.
                                        uiThread {
                                            openDialogFragment(id)
                                        }
                                    }
                                } else {
                                    openDialogFragment(id)
                                }
                            } catch (ex: Exception) {
                                Log.d("getBundle", ex.toString())
                            }
                        }
                    })
                    // Reacts to rows inserted into the live results after the list is shown.
                    adapter?.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
                        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                            super.onItemRangeInserted(positionStart, itemCount)
                            noDialogs?.visibility = View.GONE
                            // Keeps the newest conversation visible only when the user is already
                            // at the top. For example, an insert at 0 while row 0 is visible
                            // scrolls to 0, but if the first visible row is 5 the scroll position
                            // is left alone.
                            if (linearLayoutManager.findFirstVisibleItemPosition() == 0 && positionStart == 0) {
                                scrollToPosition(positionStart)
                            }
                        }
                    })
                }.lparams(matchParent, matchParent)
            }
        }.view
    }

    /**
     * Closing here means the query results and adapter must not be used after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the instance opened at construction; closing it also drops the list's
        // listener on the results.
        db.close()
    }
}
