/*
 * Shows a single conversation: its messages from Realm in a list, a header with photo, title and
 * subtitle, and a bottom composer with attach, voice and send buttons, plus a reply bar, a
 * scroll-down button and a warning banner. The conversation id comes from the bundle's "id" entry.
 * onViewCreated resolves the dialog through DialogManager, then queries the Dialog, its Messages
 * sorted by time, and the Profile whose login equals that id, and attaches Realm change listeners
 * that refresh the header through updateInformation. Connection observables for typing and
 * connection state drive the subtitle; they are subscribed in onViewCreated and unsubscribed in
 * onDestroy, which also stops any recording, detaches the Realm listeners and closes the
 * fragment's Realm. The views are built in onCreateActionBar and onCreateView and must exist
 * before onViewCreated runs, because it writes to them.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.io.File

import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.textChangedListener

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.BubbleMessagesAdapter
import space.pelnerio.ghostly.adapters.MessageCallback
import space.pelnerio.ghostly.adapters.MessagesAdapter
import space.pelnerio.ghostly.managers.DialogManager
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.navigation.bottomFragments.MessageActionsFragment
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.BounceDecoration
import space.pelnerio.ghostly.support.BounceParentView
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.support.PlainLinearLayoutManager
import space.pelnerio.ghostly.support.observable.Observable
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.CircleButtonView
import space.pelnerio.ghostly.view.ReplyView
import space.pelnerio.ghostly.view.ScrollButtonView
import space.pelnerio.ghostly.view.circleButtonView
import space.pelnerio.ghostly.view.replyView
import space.pelnerio.ghostly.view.roundedImageView
import space.pelnerio.ghostly.view.scrollButtonView

/**
 * The bundle goes to BaseFragment unchanged; without an "id" key the init block calls
 * dismissCreate and dialogId stays null.
 */
class DialogFragment(bundle: Bundle?) : BaseFragment(bundle) {
    private lateinit var buttonSend: CircleButtonView
    /**
     * Opened when the fragment is constructed and closed in onDestroy; every query, transaction
     * and change listener in this class runs on this one instance.
     */
    val db: Realm = Realm.getDefaultInstance()
    /**
     * Stays true until the end of the first onViewCreated; while it is true, animatedTextChange
     * sets text directly instead of animating it.
     */
    private var isInit = true
    /**
     * Result count seen at the last messages notification; it starts at 0, so the first
     * notification with any message counts as growth.
     */
    private var messagesCount: Int = 0
    lateinit var buttonAttach: CircleButtonView
    lateinit var buttonScrollDown: ScrollButtonView
    lateinit var buttonSendWrapper: FrameLayout
    lateinit var buttonVoice: CircleButtonView
    lateinit var chatMessages: RecyclerView
    lateinit var messageText: EditText
    lateinit var recordingNote: TextView
    lateinit var warningTextView: TextView
    lateinit var accountPhoto: ImageView
    /**
     * The cache file that recordAudio recreates for each recording.
     */
    var audioFile: File? = null
    var blockScroll = false
    var dialogId: String? = null
    var isUserAction = false
    var lastChatX = 0f
    var lastChatY = 0f
    /**
     * Set to true only after MediaRecorder.start returns; stopRecord and the failure path set it
     * back to false.
     */
    var recording = false
    /**
     * Latest vertical scroll delta from onScrolled, read back by BounceDecoration through
     * getLastScroll.
     */
    private var lastScrollDY: Int = 0

    init {
        // getString can still return null if the "id" key maps to null, so dialogId is nullable
        // even on this path.
        if (bundle != null && bundle.containsKey("id")) {
            dialogId = bundle.getString("id")
        } else {
            dismissCreate()
        }
    }

    /**
     * If the profile has been deleted, clearDialog drops all references and listeners first;
     * updateInformation then still runs and falls back to empty text through its null-safe reads.
     */
    private val changeProfileListener = object : RealmChangeListener<Profile> {
        override fun onChange(profile: Profile) {
            if (!profile.isValid) {
                clearDialog()
            }
            updateInformation()
        }
    }

    /**
     * Same handling as the profile listener: an invalidated dialog clears the screen state before
     * the header is refreshed.
     */
    private val changeDialogListener = object : RealmChangeListener<Dialog> {
        override fun onChange(dialog: Dialog) {
            if (!dialog.isValid) {
                clearDialog()
            }

            updateInformation()
        }
    }

    private val changeMessageListener = object : RealmChangeListener<RealmResults<Message>> {
        override fun onChange(results: RealmResults<Message>) {
            // Invalid results mean the underlying Realm data is gone, so the screen state is
            // cleared and no count is recorded.
            if (!results.isValid) {
                clearDialog()
                return
            }

            // Only growth clears the marked flag, in a write transaction on the same Realm.
            // Example: messagesCount 10 and a new size of 11 sets marked to false; an edit or a
            // deletion that keeps the size at 10 or lowers it leaves the flag alone.
            if (results.size > messagesCount) {
                results.realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        dialog?.marked = false
                    }
                })
            }

            // Resets the flag on every valid notification, then stores the new size for the next
            // comparison.
            isUserAction = false
            messagesCount = results.size
        }
    }

    /**
     * These three are null until onViewCreated and are set back to null by clearDialog.
     */
    private var dialog: Dialog? = null
    private var messages: RealmResults<Message>? = null
    var conversationProfile: Profile? = null

    /**
     * Does nothing when text is null or already shown. During initial setup it assigns the text
     * directly. Otherwise it runs a 100 ms float animation from 0 to 4dp with a LinearOutSlowIn
     * curve and gives each frame to TextChangeAnimatorListener along with the margin and target
     * text, so the text swap happens inside that listener. Exceptions are logged and swallowed,
     * which leaves the old text in place.
     */
    private fun animatedTextChange(view: TextView, text: String?) {
        if (view.text.toString() != text && text != null) {
            if (isInit) {
                view.text = text
                return
            }

            try {
                val margin = view.context.dip(4).toFloat()

                val valueAnimator = ObjectAnimator.ofFloat(0f, margin)
                valueAnimator.duration = 100
                valueAnimator.interpolator = LinearOutSlowInInterpolator()
                valueAnimator.addUpdateListener(TextChangeAnimatorListener(view, margin, text))
                valueAnimator.start()
            } catch (e: Exception) {
                Log.d("textChange", e.toString())
            }
        }
    }

    private fun clearDialog() {
        // dialogId is nulled first. removeAllChangeListeners then detaches every listener on these
        // Realm objects, not only this fragment's, and nulling the adapter stops the list from
        // reading the results.
        Log.d("clearDialog", dialogId.toString())
        try {
            dialogId = null
            dialog?.removeAllChangeListeners()
            messages?.removeAllChangeListeners()
            conversationProfile?.removeAllChangeListeners()
            chatMessages.adapter = null

            dialog = null
            messages = null
            conversationProfile = null
        } catch (e: Exception) {
            Log.d("clearDialog", e.toString())
        }
    }

    private val changeStatus = object : Observable.Listener<Boolean>() {
        // Moves to the UI thread before touching views; with no host activity the update is
        // dropped. An active connection hides the subtitle, and an inactive one shows it.
        override fun onPropertyChanged(isActive: Boolean) {
            activity?.runOnUiThread {
                dialogSubtitle.visibility = if (isActive) View.GONE else View.VISIBLE
            }
        }
    }

    private val changeTyping = object : Observable.Listener<ArrayList<String>>() {
        override fun onPropertyChanged(typingIds: ArrayList<String>) {
            activity?.runOnUiThread {
                // Shows the typing string while dialogId is in the typing list, and otherwise
                // shows the dialog's own subtitle. A null subtitle makes animatedTextChange a
                // no-op, so the typing text can then remain.
                animatedTextChange(dialogSubtitle, if (typingIds.contains(dialogId)) UiComponents.stringTyping else dialog?.data?.dialogSubtitle)
            }
        }
    }

    private lateinit var replyBox: ReplyView
    private lateinit var dialogPhoto: ImageView
    private lateinit var dialogTitle: TextView
    private lateinit var dialogSubtitle: TextView
    private lateinit var messageBox: RelativeLayout
    /**
     * Created in recordAudio when none exists; stopRecord and the failure path release it and set
     * it to null.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Connection.date() value from when the last typing notice was sent; it starts at 0, so the
     * first qualifying keystroke sends one.
     */
    private var lastTyping = 0


    /**
     * The reply currently held by replyBox.
     */
    val reply: String? get() {
        return replyBox.getCurrentReply()
    }

    /**
     * Returns the composer to its text state: the voice button is clickable and shown, send and
     * the account photo are hidden, the attach icon rotates back to 0 over 150 ms, the text field
     * is enabled again and the recording note is gone.
     */
    fun hideRecordUi() {
        buttonVoice.isClickable = true
        buttonVoice.circleToggle(true, false)
        buttonSendWrapper.circleToggle(false, true)
        accountPhoto.circleToggle(false, false)
        buttonAttach.animate().rotation(0f).setDuration(150).start()
        messageText.visibility = View.VISIBLE
        messageText.isEnabled = true
        recordingNote.visibility = View.GONE
    }

    fun isEditMode(): Boolean? {
        return replyBox.getCurrentIsEdit()
    }

    /**
     * Acts as a toggle: a second call while recording only stops. Otherwise it deletes and
     * recreates message.mp4 in the cache directory, builds a recorder if none exists (mic source,
     * MPEG-4 container, AAC at 44.1 kHz with the bit rate shown), then prepares and starts it. Any
     * exception in the outer try resets recording, releases the recorder and restores the composer
     * through hideRecordUi.
     */
    fun recordAudio() {
        try {
            val activity = this@DialogFragment.activity ?: return
            if (recording) {
                stopRecord()
                return
            }

            audioFile = File(activity.cacheDir, "message.mp4")
            if (audioFile != null) {
                if (audioFile!!.exists()) {
                    audioFile!!.delete()
                }

                audioFile!!.createNewFile()
            }

            // stopRecord and the failure path both null the recorder, so a new recording normally
            // gets a fresh recorder pointed at the newly created file.
            if (mediaRecorder == null) {
                mediaRecorder = MediaRecorder().apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioSamplingRate(44100)
                    setAudioEncodingBitRate(705600)
                    setOutputFile(audioFile!!.path)
                }
            }

            mediaRecorder?.let { mr ->
                try {
                    mr.prepare()
                } catch (e: Exception) {
                    Log.d("audioRecorder", e.toString())
                }

                mr.start()
            }

            recording = true
        } catch (e: Exception) {
            Log.d("audioRecorder", e.toString())
            recording = false
            mediaRecorder?.release()
            mediaRecorder = null
            hideRecordUi()
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. When a rationale should be shown it
     * displays a toast; otherwise it asks for the permission with request code 0. Both paths
     * return false, so a caller has to try again after the user answers. Without an activity it
     * also returns false.
     */
    fun requestAudioCapture(): Boolean {
        activity?.let { hostActivity ->
            if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, Manifest.permission.RECORD_AUDIO)) {
                    this.activity?.let {
                        Toast.makeText(it, R.string.error_pick, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    ActivityCompat.requestPermissions(hostActivity, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
                }

                return false
            }

            return true
        }

        return false
    }

    /**
     * Can be called when idle: stop runs only while recording, and the null-safe release does
     * nothing without a recorder. An exception from stop is logged, and the recorder is still
     * released and cleared.
     */
    fun stopRecord() {
        try {
            if (recording) mediaRecorder?.stop()
        } catch (e: Exception) {
            Log.d("audioRecorder", e.toString())
        }

        recording = false
        mediaRecorder?.release()
        mediaRecorder = null
    }

    /**
     * Posts to the UI thread. The title falls back to an empty string. A blank subtitle is hidden
     * and a non-blank one is shown and animated. The warning banner appears when the profile's
     * warnLevel is above 0, and a missing profile counts as 0. It then reloads the photo and
     * rebinds the whole message list.
     */
    private fun updateInformation() {
        try {
            activity?.runOnUiThread {
                dialogTitle.text = dialog?.data?.dialogTitle ?: ""
                val dialogSubtitleCurrent = dialog?.data?.dialogSubtitle ?: ""

                // dialogSubtitleCurrent is already non-null here, so this check only tests for
                // blank text.
                if (dialogSubtitleCurrent.isNullOrBlank()) {
                    dialogSubtitle.visibility = View.GONE
                } else {
                    dialogSubtitle.visibility = View.VISIBLE
                    animatedTextChange(dialogSubtitle, dialogSubtitleCurrent)
                }

                if ((conversationProfile?.warnLevel ?: 0) > 0) {
                    warningTextView.visibility = View.VISIBLE
                    warningTextView.textResource = R.string.verification_warning
                } else {
                    warningTextView.visibility = View.GONE
                }

                Photos.loader(dialogPhoto, dialog?.data?.dialogPhoto, true)

                chatMessages.adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            Log.d("updateInformation", e.toString())
        }
    }

    override fun getContentView(): View? {
        return chatMessages
    }

    override fun getUniqueId(): String? {
        // Built from dialogId as it stands; a null id gives "DIALOG_null".
        return "DIALOG_$dialogId"
    }

    override fun isNavigationOverlapping(): Boolean {
        return true
    }

    override fun isRecyclerViewBasedFragment(): Boolean {
        return true
    }

    /**
     * Builds the header and assigns dialogPhoto, dialogTitle and dialogSubtitle, which
     * updateInformation and the Connection listeners write to. The 18dp corner radius is half of
     * the 36dp photo size, so the photo is drawn as a circle at the right end.
     */
    override fun onCreateActionBar(ctx: Context): View {
        return ctx.UI {
            frameLayout {
                dialogPhoto = roundedImageView {
                    id = View.generateViewId()
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    cornerRadius = dip(18).toFloat()

                    // The click is handed to OpenDialogInformationAction, invoked with this
                    // fragment, the view and the click argument.
                    onClick { OpenDialogInformationAction(this@DialogFragment)(this, it) }
                }.lparams(width = dip(36), height = dip(36)) {
                    marginEnd = dip(12)
                    gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                }

                linearLayout {
                    orientation = LinearLayout.VERTICAL
                    clipToPadding = false

                    dialogTitle = textView {
                        textColor = UiComponents.colorBlack90
                        typeface = UiComponents.mediumTypeface
                        maxLines = 1
                        textSize = 18f
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                    }

                    dialogSubtitle = textView {
                        textColor = UiComponents.colorBlack90
                        maxLines = 1
                        textSize = 12f
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                    }
                }.lparams(width = matchParent) {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                }
            }
        }.view
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(ctx: Context): View {
        return ctx.UI {
            relativeLayout {
                messageBox = relativeLayout {
                    id = View.generateViewId()
                    minimumHeight = dip(56)
                    clipChildren = false
                    clipToPadding = false
                    backgroundColorResource = R.color.colorWhite

                    view {
                        backgroundColorResource = R.color.colorDelimiter
                    }.lparams(width = matchParent, height = 1) {
                        alignParentTop()
                    }

                    // Starts fully transparent and at zero scale; the text watcher and
                    // hideRecordUi reveal or hide it with circleToggle.
                    accountPhoto = roundedImageView {
                        id = View.generateViewId()
                        alpha = 0f
                        scaleX = 0f
                        scaleY = 0f
                        cornerRadius = dip(18).toFloat()
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }.lparams(width = dip(36), height = dip(36)) {
                        marginStart = dip(14)
                        verticalMargin = dip(8)
                    }

                    // Holds attach and voice side by side at the right end; recordingNote and
                    // messageText use startOf(buttonsBox) to end before it.
                    val buttonsBox = relativeLayout {
                        id = View.generateViewId()

                        buttonAttach = circleButtonView {
                            id = View.generateViewId()
                            setCircleColor(UiComponents.colorBlack10)
                            setIcon(R.drawable.ic_round_add_24px, UiComponents.colorBlack80)
                            onClick { AttachOrCancelRecordingAction(this@DialogFragment)(this, it) }
                        }.lparams(width = dip(32), height = dip(32)) { }

                        buttonVoice = circleButtonView {
                            id = View.generateViewId()
                            setCircleColor(UiComponents.colorBlack10)
                            setIcon(R.drawable.ic_mic_black_24dp, UiComponents.colorBlack80)
                            padding = dip(4)
                            onClick { StartVoiceRecordingAction(this@DialogFragment)(this, it) }
                        }.lparams(width = dip(32), height = dip(32)) {
                            marginStart = dip(10)
                            endOf(buttonAttach)
                        }
                    }.lparams(width = wrapContent, height = dip(32)) {
                        centerVertically()
                        alignParentEnd()
                        marginEnd = dip(14)
                        verticalMargin = dip(8)
                    }

                    // A 52dp touch target around the 32dp send circle. It starts gone and at zero
                    // scale and is toggled with hide = true, so its visibility changes too.
                    buttonSendWrapper = frameLayout {
                        id = View.generateViewId()
                        alpha = 0f
                        scaleX = 0f
                        scaleY = 0f

                        visibility = View.GONE
                        isClickable = true
                        isFocusable = true

                        onClick { SendMessageAction(this@DialogFragment)(this, it) }

                        buttonSend = circleButtonView {
                            id = View.generateViewId()
                            setCircleColor(UiComponents.colorAction)
                            setIcon(R.drawable.ic_round_arrow_upward_24px, Color.WHITE)
                        }.lparams(width = dip(32), height = dip(32)) {
                            gravity = Gravity.CENTER
                        }
                    }.lparams(width = dip(52), height = dip(52)) {
                        alignParentRight()
                        centerVertically()
                        rightMargin = dip(4)
                    }

                    // Hidden by default and hidden again by hideRecordUi; it takes the same
                    // position as messageText.
                    recordingNote = textView {
                        id = View.generateViewId()
                        textSize = 16f
                        visibility = View.GONE

                        textResource = R.string.recording
                        textColorResource = R.color.colorBlack80
                        hintTextColor = ContextCompat.getColor(context, R.color.colorBlack90)

                        typeface = UiComponents.mediumTypeface
                        setPaddingRelative(0, dip(4), 0, dip(4))
                        minHeight = 0
                    }.lparams(width = wrapContent, height = wrapContent) {
                        endOf(accountPhoto)
                        startOf(buttonsBox)
                        centerVertically()
                        marginStart = dip(12)
                        marginEnd = dip(12)
                    }

                    // Multi-line input capped at 10 visible lines and, through LengthFilter, at
                    // 2048 characters. IME_FLAG_NO_ENTER_ACTION keeps the keyboard from replacing
                    // Enter with an action key.
                    messageText = editText {
                        id = View.generateViewId()
                        inputType = InputType.TYPE_CLASS_TEXT or
                                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                                InputType.TYPE_TEXT_FLAG_MULTI_LINE

                        backgroundResource = R.drawable.simple_input
                        textSize = 16f
                        singleLine = false
                        maxLines = 10
                        imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
                        textColorResource = R.color.colorBlack80
                        hintTextColor = ContextCompat.getColor(context, R.color.colorBlack50)
                        hintResource = R.string.message_text
                        filters = arrayOf(InputFilter.LengthFilter(2048))

                        textChangedListener {
                            afterTextChanged {
                                // Empty text brings back voice and attach and hides send and the
                                // photo. Non-empty text swaps the other way only while the photo
                                // is not fully shown, so later keystrokes do not restart the
                                // animations.
                                if (messageText.text.isEmpty()) {
                                    accountPhoto.circleToggle(false, false)
                                    buttonSendWrapper.circleToggle(false, true)
                                    buttonVoice.circleToggle(true, false)
                                    buttonAttach.circleToggle(true, true)
                                } else if (accountPhoto.alpha < 1.0f) {
                                    accountPhoto.circleToggle(true, false)
                                    buttonSendWrapper.circleToggle(true, true)
                                    buttonVoice.circleToggle(false, false)
                                    buttonAttach.circleToggle(false, true)
                                }

                                // Throttles typing notices and sends them only for an online
                                // dialog. Example: with lastTyping 100, a keystroke at date 103
                                // sends nothing, and one at 104 sends and sets lastTyping to 104.
                                if (Connection.date() - lastTyping > 3) {
                                    try {
                                        if (dialog?.data?.online == true) {
                                            lastTyping = Connection.date()
                                            Connection.instance.type(dialogId)
                                        }
                                    } catch (e: Exception) {
                                        Log.d("typing", e.toString())
                                    }
                                }
                            }
                        }

                        setPaddingRelative(0, dip(4), 0, dip(4))
                        minHeight = 0
                    }.lparams(width = wrapContent, height = wrapContent) {
                        endOf(accountPhoto)
                        startOf(buttonsBox)
                        centerVertically()
                        marginStart = dip(12)
                        marginEnd = dip(12)
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    alignParentBottom()
                }

                replyBox = replyView {
                    id = View.generateViewId()
                    // When match is true, the message with replyId is loaded from this fragment's
                    // Realm and its text is copied into the input field; a missing message leaves
                    // the field unchanged.
                    setOnReplyCallback { replyId, match ->
                        if (match) {
                            db.where(Message::class.java).equalTo("id", replyId).findFirst()?.let { repliedMessage ->
                                messageText.setText(repliedMessage.text)
                            }
                        }
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    above(messageBox)
                }

                // itemAnimator is null, so items are not animated on change. The bounce decoration
                // reads lastScrollDY, which the first scroll listener keeps current. The padding
                // with clipToPadding = false lets items scroll under the 4dp top and 8dp bottom
                // gaps.
                chatMessages = recyclerView {
                    id = View.generateViewId()
                    layoutManager = PlainLinearLayoutManager(context)
                    itemAnimator = null

                    addItemDecoration(BounceDecoration(object : BounceParentView {
                        override fun getLastScroll(): Int {
                            return lastScrollDY
                        }
                    }))

                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            lastScrollDY = dy
                        }
                    })

                    // The touch and scroll listeners for the scroll-down button receive both the
                    // list and this fragment.
                    setOnTouchListener(ScrollDownButtonTouchListener(this@recyclerView, this@DialogFragment))
                    addOnScrollListener(ScrollDownButtonScrollListener(this@recyclerView, this@DialogFragment))
                    setPadding(0, dip(4), 0, dip(8))
                    clipToPadding = false
                }.lparams(width = matchParent, height = matchParent) {
                    above(replyBox)
                }

                buttonScrollDown = scrollButtonView {
                    id = View.generateViewId()
                    // Starts pushed 300dp down; the data observer in onViewCreated slides it back
                    // to 0 when new messages arrive that the list does not scroll to.
                    translationY = dip(300).toFloat()

                    setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            try {
                                // Scrolls to the last index of the current results; with no
                                // results nothing happens, and errors are only logged.
                                messages?.size?.let { ms ->
                                    chatMessages.scrollToPosition(ms - 1)
                                }
                            } catch (e: Exception) {
                                Log.d("CHAT_SCROLL", e.toString())
                            }
                        }
                    })
                }.lparams(width = dip(64), height = dip(64)) {
                    above(replyBox)
                    alignParentRight()
                }

                warningTextView = textView {
                    visibility = View.GONE

                    setPadding(dip(20), dip(8), dip(20), dip(8))

                    textSize = 14f
                    typeface = UiComponents.mediumTypeface
                    backgroundColorResource = R.color.colorActionDangerous
                    textColorResource = android.R.color.white

                    isClickable = true
                    isFocusable = true

                    // The click is handed to ResetWarningAndOpenDevicesAction with this fragment,
                    // the view and the click argument.
                    onClick { ResetWarningAndOpenDevicesAction(this@DialogFragment)(this, it) }
                }.lparams(width = matchParent, height = wrapContent) {
                    alignParentTop()
                }

                // messageBox is the first child added, so it would draw beneath later siblings;
                // raising it draws it above them.
                messageBox.bringToFront()
            }
        }.view
    }

    /**
     * Connection listeners are removed first so that no callback reaches the views afterwards.
     * Realm listeners are removed in clearDialog before db.close, because they belong to that
     * Realm.
     */
    override fun onDestroy() {
        super.onDestroy()

        Connection.instance.typing.removeListener(changeTyping)
        Connection.instance.connectionActive.removeListener(changeStatus)

        stopRecord()
        clearDialog()

        db.close()
    }

    override fun onViewCreated() {
        super.onViewCreated()

        // dialog is still null the first time this runs, so the header photo gets a null source
        // here; updateInformation reloads it once the dialog is known.
        Photos.loader(dialogPhoto, dialog?.data?.dialogPhoto, true)
        Photos.loader(accountPhoto, Auth.photo, true)

        Connection.instance.typing.addListener(changeTyping)
        Connection.instance.connectionActive.addListener(changeStatus)
        // notifyChange pushes the current typing and connection state to the new listeners
        // straight away, so the subtitle does not wait for the next change.
        Connection.instance.typing.notifyChange()
        Connection.instance.connectionActive.notifyChange()

        // resolveDialog runs before the query, and the !! requires a Dialog with this id to exist
        // afterwards. The profile lookup matches login against the dialog id and may return null.
        DialogManager.resolveDialog(dialogId, db)
        dialog = db.where(Dialog::class.java).equalTo("id", dialogId).findFirst()!!
        messages = db.where(Message::class.java).equalTo("dialog", dialogId).sort("time", Sort.ASCENDING).findAll()
        conversationProfile = db.where(Profile::class.java).equalTo("login", dialogId).findFirst()

        dialog?.addChangeListener(changeDialogListener)
        conversationProfile?.addChangeListener(changeProfileListener)

        // Realm listeners fire only on later changes, so they are called once by hand to fill the
        // header. isInit is still true here, so the first subtitle is set without animation.
        if (dialog != null) changeDialogListener.onChange(dialog!!)
        if (conversationProfile != null) changeProfileListener.onChange(conversationProfile!!)

        messages?.let { ms ->
            chatMessages.scrollToPosition(ms.size - 1)
            ms.addChangeListener(changeMessageListener)
        }

        // The adapter and its observer are created only when none is set; otherwise the existing
        // adapter is given the new results.
        if (chatMessages.adapter == null) {
            val messageCallback = object : MessageCallback {
                // Opens the message actions sheet for the id and passes this callback on to it.
                override fun onMenuRequested(id: String?) {
                    openBottomFragment(MessageActionsFragment(bundleOf("id" to id), this))
                }

                override fun onReplyClicked(id: String?, time: Int?) {
                    // Finds the position from id and time. A bound, visible holder is highlighted
                    // directly; otherwise the adapter is asked to highlight by id. The list then
                    // scrolls to that position.
                    if (id != null && time != null) {
                        (chatMessages.adapter as BubbleMessagesAdapter).findMessagePosition(id, time)?.let { position ->
                            val viewHolder = chatMessages.findViewHolderForAdapterPosition(position)
                            if (viewHolder is BubbleMessagesAdapter.ViewHolder) {
                                viewHolder.highlight()
                            } else {
                                (chatMessages.adapter as BubbleMessagesAdapter).highlight(id)
                            }

                            chatMessages.scrollToPosition(position)
                        }
                    }
                }

                override fun onLinkClicked(link: String) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(link)
                        // Parsing or starting the view intent can fail, for example when no
                        // activity handles the link; the error is only logged.
                        parentActivity?.startActivity(intent)
                    } catch (e: Exception) {
                        Log.d("link", e.toString())
                    }
                }

                override fun onSessionsClicked(from: String?) {
                    // A click for the signed-in login opens SessionsFragment; any other sender
                    // opens DevicesFragment with that sender as "target".
                    if (from == Auth.login) {
                        openFragment(SessionsFragment())
                    } else {
                        openFragment(DevicesFragment(bundleOf("target" to from)))
                    }
                }

                override fun onProfileClicked(login: String?) {
                    val bundle = Bundle()
                    bundle.putString("id", login)
                    openFragment(DialogInformationFragment(bundle))
                }
            }

            chatMessages.adapter = BubbleMessagesAdapter(messages!!, messageCallback)

            chatMessages.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // While the activity is paused or another fragment is on top, it only reveals the
                // scroll-down button. Otherwise it follows new items when the last visible row is
                // within five of the insert point. Example: with an insert at 50, a last visible
                // row of 46 scrolls to 50, while 45 reveals the button.
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)

                    if (parentActivity?.isPaused == true || !isLastFragment) {
                        buttonScrollDown.animate().translationY(0f).setDuration(200).start()
                        return
                    }

                    val layoutManager = chatMessages.layoutManager as LinearLayoutManager

                    if (layoutManager.findLastVisibleItemPosition() > positionStart - 5) {
                        chatMessages.scrollToPosition(positionStart)
                    } else {
                        buttonScrollDown.animate().translationY(0f).setDuration(200).start()
                    }
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    super.onItemRangeChanged(positionStart, itemCount)

                    // When the last item changes and there are at least two, the item before it is
                    // rebound as well. Example: with a count of 20, a change at 19 also notifies
                    // 18.
                    if (parentActivity?.isPaused == true || !isLastFragment) return

                    val count = chatMessages.adapter?.itemCount ?: 0

                    if (positionStart == count - 1 && count > 1) {
                        chatMessages.adapter?.notifyItemChanged(count - 2)
                    }
                }
            })
        } else {
            (chatMessages.adapter as BubbleMessagesAdapter).updateData(messages!!)
        }

        // Clears any reply left in replyBox each time the view is set up.
        replyBox.cancelReply()

        // From here on, subtitle updates go through the animation path.
        isInit = false
    }

    companion object {
        // Fades and scales the view in or out; hide also toggles its visibility.
        fun View.circleToggle(visible: Boolean = false, hide: Boolean = false): Unit {
            // When showing a view that is toggled with hide, it is made VISIBLE before the
            // animation so the fade-in can be seen; the hide case passes hide and visible to
            // CircleToggleListener.
            if (hide && visible) this.visibility = View.VISIBLE

            // Animates alpha and both scales to 1 or 0 over 150 ms. setListener replaces any
            // listener set by an earlier toggle on the same view's animator.
            this.animate().alpha(if (visible) 1.0f else 0.0f)
                    .scaleY(if (visible) 1.0f else 0.0f)
                    .scaleX(if (visible) 1.0f else 0.0f)
                    .setDuration(150)
                    .setListener(CircleToggleListener(hide, visible, this)).start()
        }
    }

}
