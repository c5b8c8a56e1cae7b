/*
 * Builds a bar that starts hidden, with an icon, two one-line texts and a close button, and fills
 * it from the local Realm when it is given a message id. notifyReply reads the message and its
 * author's profile, sets the texts, records the id and the mode, shows the bar and then invokes
 * the callback. cancelReply clears the id and the mode and hides the bar without invoking the
 * callback. The companion keeps the attached bars in attach order, so its calls reach the one
 * attached most recently and do nothing when none is attached.
 */
package space.pelnerio.ghostly.view

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.realm.Realm

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.ui.UiComponents

/**
 * The bar above a chat's input that shows the message being answered or edited. The message menu
 * reaches it through the companion, which talks to the bar attached last, the open chat's.
 */
class ReplyView(context: Context) : LinearLayout(context) {
    /**
     * This is null whenever the bar is hidden, and it is always set or cleared together with
     * currentIsEdit.
     */
    private var currentReply: String? = null
    private var currentIsEdit: Boolean? = null
    private var onReplyCallback: ((replyId: String, match: Boolean) -> Unit)? = null
    private val icon: ImageView
    private val title: TextView
    private val description: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        visibility = View.GONE
        backgroundColor = UiComponents.colorBackground
        setPadding(dip(16), dip(8), dip(8), dip(8))

        icon = imageView { }
        icon.layoutParams = LayoutParams(dip(20), dip(20)).apply { marginEnd = dip(14) }

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        title = texts.textView {
            textSize = 14f
            typeface = UiComponents.mediumTypeface
            textColor = UiComponents.colorAction
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        description = texts.textView {
            textSize = 14f
            textColor = UiComponents.colorBlack70
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        val close = imageView(R.drawable.ic_clear) {
            UiComponents.makeIcon(this, UiComponents.colorBlack50, ImageView.ScaleType.CENTER_INSIDE)
            UiComponents.makeClickable(this, true)
            setOnClickListener { cancelReply() }
        }
        close.layoutParams = LayoutParams(dip(36), dip(36))
    }

    fun setOnReplyCallback(callback: (replyId: String, match: Boolean) -> Unit) {
        onReplyCallback = callback
    }

    fun getCurrentReply(): String? = currentReply

    fun getCurrentIsEdit(): Boolean? = currentIsEdit

    /**
     * Shows the message's author and text; isEdit puts the bar in edit mode, where the callback
     * gets a match and the next send replaces that message.
     */
    fun notifyReply(id: String, isEdit: Boolean = false) {
        val db = Realm.getDefaultInstance()
        try {
            // If the message is no longer stored, the return skips everything below, including the
            // callback, so the bar stays as it was; finally still closes the Realm.
            val message = db.where(Message::class.java).equalTo("id", id).findFirst() ?: return
            val profile = db.where(Profile::class.java).equalTo("login", message.author).findFirst()
            // Edit mode wins, then the profile's name. If there is no profile or its name is
            // empty, the author's login is shown with @ before it, e.g. author alice with no
            // stored profile gives @alice.
            title.text = if (isEdit) context.getString(R.string.edit)
                else if (profile?.name.isNullOrEmpty()) "@" + message.author else profile?.name
            // Empty text falls back to a name for the message type, e.g. a photo with no text
            // shows UiComponents.stringPhoto.
            description.text = message.text.ifEmpty {
                when (message.type) {
                    Message.photo -> UiComponents.stringPhoto
                    Message.voice -> UiComponents.stringVoice
                    Message.document -> UiComponents.stringDocument
                    else -> context.getString(R.string.message)
                }
            }
        } finally {
            db.close()
        }
        icon.setImageResource(if (isEdit) R.drawable.ic_edit_black_24dp else R.drawable.ic_reply_black_24dp)
        UiComponents.makeIcon(icon, UiComponents.colorAction)
        currentReply = id
        currentIsEdit = isEdit
        visibility = View.VISIBLE
        // The callback runs last, so by then the bar is visible and getCurrentReply already
        // returns id.
        onReplyCallback?.invoke(id, isEdit)
    }

    fun cancelReply() {
        currentReply = null
        currentIsEdit = null
        visibility = View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing first keeps each bar in the list only once and moves a re-attached bar to the
        // end, which makes it the target of the companion's calls.
        attached.remove(this)
        attached.add(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached.remove(this)
    }

    companion object {
        private val attached = ArrayList<ReplyView>()

        fun notifyReply(id: String, isEdit: Boolean = false) {
            attached.lastOrNull()?.notifyReply(id, isEdit)
        }

        fun cancelReply() {
            attached.lastOrNull()?.cancelReply()
        }
    }
}
