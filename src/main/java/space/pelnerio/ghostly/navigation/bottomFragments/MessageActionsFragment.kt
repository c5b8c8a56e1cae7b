/*
 * Shows a bottom sheet of actions for one stored chat message, looked up through the "id" bundle
 * entry in a Realm instance that the fragment opens when it is constructed and closes in
 * onDestroy. onCreateView builds the rows with Anko in a fixed order: verification status, resend,
 * reply, edit, copy, save to downloads, delete. Each optional row is added only when the message's
 * fields allow it, and a one-pixel divider follows every row except the last. Each click hands the
 * work to Connection, FileManager, ReplyView, Message.deleteMessage, the clipboard or the
 * callback, and the sheet closes. If no message is found, the sheet dismisses itself during
 * construction.
 */
package space.pelnerio.ghostly.navigation.bottomFragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import io.realm.Realm
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.MessageCallback
import space.pelnerio.ghostly.managers.FileManager
import space.pelnerio.ghostly.model.Document
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.navigation.BaseBottomFragment
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.ReplyView

/**
 * The optional messageCallback is used only by the verification row's click. Every other row acts
 * without it.
 */
class MessageActionsFragment(
        bundle: Bundle,
        private var messageCallback: MessageCallback? = null
) : BaseBottomFragment(bundle) {

    /**
     * Opened at construction and held for the fragment's lifetime. message is a managed object of
     * this instance, so it can be read only until onDestroy closes db.
     */
    private val db: Realm = Realm.getDefaultInstance()
    /**
     * Null when the bundle has no "id" key or no stored message matches it. Most click handlers
     * read this field again when clicked instead of using the value captured while the layout was
     * built.
     */
    private var message: Message? = null

    init {
        if (bundle.containsKey("id")) {
            val id = bundle.getString("id")
            message = db.where(Message::class.java)
                    .equalTo("id", id)
                    .findFirst()
        }
        // Dismisses at once when there is nothing to act on. onCreateView still guards each use
        // with message?, and the reply and delete rows are built even with a null message, where
        // clicking them only closes the sheet.
        if (message == null) {
            dismissCreate()
        }

    }

    override fun onCreateView(context: Context): View {
        // One SRC_IN filter is shared by most of the icons. It replaces each icon's own color with
        // colorBlack90 and keeps the icon's alpha shape.
        val iconColor = ContextCompat.getColor(context, R.color.colorBlack90)
        val colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

        // getDrawable can return null, so every filter is set through ?. and a missing drawable
        // only leaves its row without an icon.
        val copyIcon = ContextCompat.getDrawable(context, R.drawable.ic_content_copy_black_24dp)
        copyIcon?.colorFilter = colorFilter


        val deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete)
        deleteIcon?.colorFilter = colorFilter

        val replyIcon = ContextCompat.getDrawable(context, R.drawable.ic_reply_black_24dp)
        replyIcon?.colorFilter = colorFilter

        // The key icon is tinted with colorBlack60 instead, which matches the text color of the
        // verification row it sits in.
        val keyIcon = ContextCompat.getDrawable(context, R.drawable.ic_key_black_24dp)
        keyIcon?.colorFilter =
                PorterDuffColorFilter(UiComponents.colorBlack60, PorterDuff.Mode.SRC_IN)

        return context.UI {

            verticalLayout {

                // Rounds the sheet's corners with a 16dp radius. With the margins set in
                // onSettingRootLayoutParams on API 21 and later, the sheet floats as a card.
                UiComponents.setRoundedOutlineProvider(this, dip(16).toFloat())
                backgroundColorResource = R.color.colorWhite


                message?.let {
                    // Only received messages get the verification row. A verifyLevel outside the
                    // VERIFY_MISSING..VERIFY_FULL range skips both the row and its divider.
                    if (!it.isMy) {
                        val verificationLevel = it.verifyLevel

                        if (verificationLevel in Message.VERIFY_MISSING..Message.VERIFY_FULL) {
                            textView {

                                textSize = 14f
                                textColorResource = R.color.colorBlack60
                                gravity = Gravity.CENTER_VERTICAL
                                padding = dip(12)

                                // The else branch falls back to the missing-verification text for
                                // any level that the four named cases do not match.
                                textResource = when (verificationLevel) {
                                    Message.VERIFY_MISSING -> R.string.message_verification_missing
                                    Message.VERIFY_ERROR -> R.string.message_verification_error
                                    Message.VERIFY_COMMON -> R.string.message_verification_common
                                    Message.VERIFY_FULL -> R.string.message_verification_full
                                    else -> R.string.message_verification_missing
                                }

                                // The sheet closes first, at once (while it animates out, no page
                                // opens), then the callback receives the author, read before the
                                // close. The callback gets null if message is null.
                                onClick {
                                    val author = message?.author
                                    activity?.detachLastBottomFragment(false)
                                    messageCallback?.onSessionsClicked(author)
                                }

                                compoundDrawablePadding = dip(12)
                                setCompoundDrawablesWithIntrinsicBounds(keyIcon, null, null, null)

                            }
                            // A one-pixel divider follows each row and is added only together with
                            // that row, so skipped rows leave no stray lines.
                            view {
                                backgroundColorResource = R.color.colorDelimiter
                            }.lparams(matchParent, 1)
                        }
                    }
                }

                message?.let {
                    // && binds tighter than ||, so the resend row appears for a valid message
                    // whose status is error, or for any message whose status is broken. Every
                    // other status returns from let and adds nothing.
                    if (!(it.isValid && it.status == Message.error || it.status == Message.broken)) return@let

                    val sendIcon = ContextCompat.getDrawable(context, R.drawable.ic_round_send_24px)
                    sendIcon?.colorFilter = colorFilter

                    textView {

                        isClickable = true
                        isFocusable = true
                        textSize = 14f
                        gravity = Gravity.CENTER_VERTICAL
                        typeface = UiComponents.mediumTypeface
                        textColorResource = R.color.colorBlack
                        padding = dip(12)

                        compoundDrawablePadding = dip(12)
                        setCompoundDrawablesWithIntrinsicBounds(sendIcon, null, null, null)

                        UiComponents.makeClickable(this, false)

                        onClick {
                            message?.let {
                                when (it.type) {
                                    // For a document with only a remote copy (originalUri set,
                                    // localUri empty), the file is downloaded. With only a local
                                    // copy it is uploaded. When both are set or both are empty,
                                    // the message is sent directly.
                                    Message.document -> {

                                        (it.body as? Document)?.let { doc ->

                                            if (doc.localUri.isEmpty() && doc.originalUri.isNotEmpty()) {
                                                // App.context is passed instead of the view's
                                                // context, so the transfer does not hold this sheet,
                                                // which closes right after.
                                                FileManager.downloadDocument(
                                                        it.id,
                                                        App.context
                                                )
                                            } else
                                                if (doc.localUri.isNotEmpty() && doc.originalUri.isEmpty()) {
                                                    FileManager.uploadDocument(
                                                            it.id,
                                                            App.context
                                                    )
                                                } else {
                                                    Connection.instance.sendMessage(it.id)
                                                }

                                        }
                                    }
                                    else -> {
                                        // Every type other than document is resent through
                                        // Connection by id alone.
                                        Connection.instance.sendMessage(it.id)
                                    }
                                }
                            }
                            // Runs after every branch. That includes a null message, or a document
                            // type whose body is not a Document, where nothing is sent at all.
                            closeFragment()
                        }

                        textResource = R.string.resend_message
                    }.lparams(matchParent, wrapContent)
                    view {
                        backgroundColorResource = R.color.colorDelimiter
                    }.lparams(matchParent, 1)
                }

                textView {

                    isClickable = true
                    isFocusable = true
                    textSize = 14f
                    gravity = Gravity.CENTER_VERTICAL
                    typeface = UiComponents.mediumTypeface
                    textColorResource = R.color.colorBlack
                    padding = dip(12)

                    compoundDrawablePadding = dip(12)
                    setCompoundDrawablesWithIntrinsicBounds(replyIcon, null, null, null)

                    UiComponents.makeClickable(this, false)

                    onClick {
                        // Passes only the id to ReplyView.notifyReply. The edit row makes the same
                        // call with a second argument of true.
                        message?.id?.let { id ->
                            ReplyView.notifyReply(id)
                        }
                        closeFragment()
                    }

                    textResource = R.string.reply
                }.lparams(matchParent, wrapContent)
                view {
                    backgroundColorResource = R.color.colorDelimiter
                }.lparams(matchParent, 1)

                message?.let { msg ->

                    if (msg.isMy)

                        // This if is the only statement under if (msg.isMy), so editing is offered
                        // just for own text and photo messages whose status is delivered or above.
                        if (msg.status >= Message.delivered &&
                                (msg.type == Message.photo ||
                                        msg.type == Message.text)
                        ) {

                            val editIcon = ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_edit_black_24dp
                            )
                            editIcon?.colorFilter = colorFilter

                            textView {

                                isClickable = true
                                isFocusable = true
                                textSize = 14f
                                gravity = Gravity.CENTER_VERTICAL
                                typeface = UiComponents.mediumTypeface
                                textColorResource = R.color.colorBlack
                                padding = dip(12)

                                compoundDrawablePadding = dip(12)
                                setCompoundDrawablesWithIntrinsicBounds(editIcon, null, null, null)

                                UiComponents.makeClickable(this, false)

                                onClick {
                                    // Editing goes through the same ReplyView.notifyReply call as
                                    // reply, with true as the extra argument.
                                    message?.id?.let { id ->
                                        ReplyView.notifyReply(id, true)
                                    }
                                    closeFragment()
                                }

                                textResource = R.string.edit
                            }.lparams(matchParent, wrapContent)
                            view {
                                backgroundColorResource = R.color.colorDelimiter
                            }.lparams(matchParent, 1)
                        }
                }

                // The copy row needs non-null, non-empty text, so a message whose text is empty
                // gets no copy row.
                message?.text?.let {
                    if (it.isNotEmpty()) {

                        textView {

                            isClickable = true
                            isFocusable = true
                            textSize = 14f
                            gravity = Gravity.CENTER_VERTICAL
                            typeface = UiComponents.mediumTypeface
                            textColorResource = R.color.colorBlack
                            padding = dip(12)

                            compoundDrawablePadding = dip(12)
                            setCompoundDrawablesWithIntrinsicBounds(copyIcon, null, null, null)

                            UiComponents.makeClickable(this, false)

                            onClick {

                                val clip = view.context.getSystemService(
                                        Context.CLIPBOARD_SERVICE
                                ) as ClipboardManager

                                // The clip label is the app name. The copied text is read from
                                // message again at click time, with an empty string if message has
                                // become null.
                                val appName = view.context.resources.getString(R.string.app_name)

                                clip.setPrimaryClip(
                                        ClipData.newPlainText(
                                                appName,
                                                message?.text ?: ""
                                        )
                                )
                                closeFragment()
                            }

                            textResource = R.string.copy
                        }.lparams(matchParent, wrapContent)
                        view {
                            backgroundColorResource = R.color.colorDelimiter
                        }.lparams(matchParent, 1)
                    }
                }

                // The row appears only for a non-empty uri. The uri captured here is the one that
                // gets saved, not a fresh read at click time.
                message?.uri?.let { uri ->
                    if (uri.isNotEmpty()) {

                        val downloadIcon = ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_file_download_black_24dp
                        )
                        downloadIcon?.colorFilter = colorFilter

                        textView {

                            isClickable = true
                            isFocusable = true
                            textSize = 14f
                            gravity = Gravity.CENTER_VERTICAL
                            typeface = UiComponents.mediumTypeface
                            textColorResource = R.color.colorBlack
                            padding = dip(12)

                            compoundDrawablePadding = dip(12)
                            setCompoundDrawablesWithIntrinsicBounds(
                                    downloadIcon,
                                    null,
                                    null,
                                    null
                            )

                            UiComponents.makeClickable(this, false)

                            onClick {
                                // Unlike the other rows, the sheet closes only when FileManager
                                // invokes this callback, so it stays open until then.
                                FileManager.saveToDownloads(uri, activity) {
                                    closeFragment()
                                }

                            }

                            textResource = R.string.save_to_downloads
                        }.lparams(matchParent, wrapContent)
                        view {
                            backgroundColorResource = R.color.colorDelimiter
                        }.lparams(matchParent, 1)
                    }
                }

                // Delete is always the last row and has no divider below it. With a null message
                // it only closes the sheet.
                textView {
                    isClickable = true
                    isFocusable = true
                    textSize = 14f
                    gravity = Gravity.CENTER_VERTICAL
                    typeface = UiComponents.mediumTypeface
                    textColorResource = R.color.colorBlack
                    padding = dip(12)

                    compoundDrawablePadding = dip(12)
                    setCompoundDrawablesWithIntrinsicBounds(deleteIcon, null, null, null)

                    UiComponents.makeClickable(this, false)

                    onClick {
                        // Deletion goes through Message.deleteMessage by id, not through this
                        // fragment's db instance.
                        message?.id?.let { id ->
                            Message.deleteMessage(id)
                        }
                        closeFragment()
                    }

                    textResource = R.string.delete_message
                }.lparams(matchParent, wrapContent)
            }
        }.view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance opened at construction. Any later read of the managed message would
        // throw, because Realm objects become invalid once their Realm is closed.
        db.close()
    }


    override fun onSettingRootLayoutParams(
            context: Context,
            params: FrameLayout.LayoutParams
    ) {
        super.onSettingRootLayoutParams(context, params)

        // The 16dp side and bottom margins apply only on API 21 and later. Older versions keep the
        // params exactly as the base class set them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.apply {
                leftMargin = context.dip(16)
                rightMargin = context.dip(16)
                bottomMargin = context.dip(16)
            }
        }
    }
}
