/*
 * Renders one article comment as a list row with avatar, author name, an optional reply marker, a
 * linkified message and an indent that grows with the comment's depth, and opens a bottom sheet of
 * actions when the row is tapped. createView builds the view tree and fills the lateinit view
 * fields, so bind must run only after it, because bind writes into those views. bind also keeps
 * the data in currentItem, which the click handlers read later. Taps on the avatar and on the
 * message are passed on to the name and row handlers, and reply, delete and profile requests leave
 * through the optional CommentCallback.
 */
package space.pelnerio.ghostly.items

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.makeramen.roundedimageview.RoundedImageView

import java.util.regex.Pattern

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.ArticleCommentData
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.ui.UiComponents

/**
 * When commentCallback is null, the sheet buttons only dismiss the dialog and a tap on the name
 * does nothing.
 */
class ArticleComment(private val commentCallback: CommentCallback? = null) : BaseItem {
    lateinit private var profilePhoto: RoundedImageView
    private lateinit var profileName: TextView
    private lateinit var commentTreeView: CommentTreeView
    lateinit var messageText: TextView
    private lateinit var rootLayout: RelativeLayout
    /**
     * Stays null until the first ArticleCommentData is bound, and the click handlers return early
     * or skip their work while it is null.
     */
    private var currentItem: ArticleCommentData? = null

    companion object {
        private const val mentionScheme = "https://community.example/u/"
        private val mentionPattern = Pattern.compile("@([A-Za-z0-9_]+)")
        private val mentionFilter = Linkify.TransformFilter { m, name -> m.group(1) }
    }

    /**
     * Any data that is not ArticleCommentData is ignored, and the views keep whatever content they
     * had before.
     */
    override fun bind(data: Any) {
        if (data is ArticleCommentData) {
            currentItem = data
            // A non-empty name is used as it is; otherwise the login gets an "@" prefix, so a
            // blank name with login "bob" shows "@bob". A null login shows just "@".
            val title = if (!currentItem?.user?.name.isNullOrEmpty()) currentItem?.user?.name ?: ""
                    else "@" + (currentItem?.user?.login ?: "")

            if (data.reply > 0 && data.replyName != null) {
                // Four spaces sit between the names. With the title "Ann" (length 3), the spaces
                // are at indices 3 to 6, and the icon covers index 5 (title.length + 2).
                val text = SpannableString("$title    ${data.replyName}")
                val replyIcon = ContextCompat.getDrawable(profileName.context, R.drawable.ic_reply_black_24dp)
                replyIcon?.colorFilter = PorterDuffColorFilter(UiComponents.colorBlack50, PorterDuff.Mode.SRC_ATOP)
                // ImageSpan draws the drawable within its bounds, so without this call the icon
                // would have no size; it is set to a 12dp square.
                replyIcon?.setBounds(0, 0, profileName.context.dip(12), profileName.context.dip(12))
                // the reply icon replaces one of the spaces between the name and the reply name
                text.setSpan(ImageSpan(replyIcon, ImageSpan.ALIGN_BASELINE), title.length + 2, title.length + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                // The grey span runs from the icon position to the end, so the icon, the last
                // space and the reply name are dimmed while the author name keeps the default
                // colour.
                text.setSpan(ForegroundColorSpan(UiComponents.colorBlack50), title.length + 2, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                profileName.text = text
            } else {
                profileName.text = title
            }

            Photos.loader(profilePhoto, currentItem?.user?.photo)
            messageText.text = currentItem?.message
            // The indent is 16dp per depth level: depth 0 gives no start margin and depth 2 gives
            // 32dp.
            val margin = profilePhoto.context.dip(16) * data.deep
            (profilePhoto.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin, profilePhoto.context.dip(8), 0, profilePhoto.context.dip(8))
            commentTreeView.deep = data.deep
            // The mask form of addLinks clears any URL spans already in the text, so the mention
            // pass has to run second or its links would be removed.
            Linkify.addLinks(messageText, Linkify.WEB_URLS)
            Linkify.addLinks(messageText, mentionPattern, mentionScheme, null, mentionFilter)
        }
    }

    override val itemType: Int
        get() = BaseItem.ARTICLE_COMMENT

    /**
     * A single medium typeface is created here and shared by the name and by both sheet entries.
     */
    override fun createView(ui: AnkoContext<ViewGroup>): View = ui.run {
        val font = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        relativeLayout {
            id = View.generateViewId()
            // The ripple background is applied only when the API level is above 21, so API 21 gets
            // no selectable background.
            if (Build.VERSION.SDK_INT > 21) {
                val value = TypedValue()
                context.theme.resolveAttribute(R.attr.selectableItemBackground, value, true)
                setBackgroundResource(value.resourceId)
            }
            // Each tap builds a new dialog and new tinted icons; nothing is reused between taps.
            setOnClickListener {
                if (currentItem == null) return@setOnClickListener

                val blackTint = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorBlack90), PorterDuff.Mode.SRC_IN)
                val replyIcon = ContextCompat.getDrawable(context, R.drawable.ic_reply_black_24dp)
                replyIcon?.colorFilter = blackTint
                val deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete)
                deleteIcon?.colorFilter = blackTint
                val dialog = BottomSheetDialog(it.context)
                val sheetUi = AnkoContext.create(ui.view.context)
                sheetUi.verticalLayout {
                    backgroundColorResource = R.color.colorWhite

                    textView {
                        isClickable = true
                        isFocusable = true
                        textSize = 14f
                        gravity = Gravity.CENTER_VERTICAL
                        typeface = font
                        textResource = R.string.reply
                        textColorResource = R.color.colorBlack
                        compoundDrawablePadding = context.dip(12)
                        padding = context.dip(12)
                        setCompoundDrawablesWithIntrinsicBounds(replyIcon, null, null, null)
                        if (Build.VERSION.SDK_INT > 21) {
                            val value = TypedValue()
                            context.theme.resolveAttribute(R.attr.selectableItemBackground, value, true)
                            setBackgroundResource(value.resourceId)
                        }
                        onClick {
                            // The callback gets the login with a leading "@" and a trailing space,
                            // plus the comment id. Nothing is sent when the login is null.
                            currentItem?.user?.login?.let { login -> currentItem?.let { commentCallback?.onCommentReply("@$login ", it.id) } }
                            dialog.dismiss()
                        }
                    }.lparams(matchParent, wrapContent)

                    // The 1-pixel divider and the delete entry are added only when the bound
                    // comment allows deletion.
                    if (currentItem != null && currentItem!!.canDelete) {
                        view {
                            backgroundColorResource = R.color.colorDelimiter
                        }.lparams(matchParent, 1)

                        textView {
                            isClickable = true
                            isFocusable = true
                            textSize = 14f
                            gravity = Gravity.CENTER_VERTICAL
                            typeface = font
                            textResource = R.string.delete_message
                            textColorResource = R.color.colorBlack
                            compoundDrawablePadding = context.dip(12)
                            padding = context.dip(12)
                            setCompoundDrawablesWithIntrinsicBounds(deleteIcon, null, null, null)
                            if (Build.VERSION.SDK_INT > 21) {
                                val value = TypedValue()
                                context.theme.resolveAttribute(R.attr.selectableItemBackground, value, true)
                                setBackgroundResource(value.resourceId)
                            }
                            onClick {
                                // Only the comment id is passed on; removing the comment is left
                                // to the callback.
                                currentItem?.let { commentCallback?.onCommentDelete(it.id) }
                                dialog.dismiss()
                            }
                        }.lparams(matchParent, wrapContent)
                    }
                }

                // The sheet layout is built completely before it is given to the dialog and shown.
                dialog.setContentView(sheetUi.view)
                dialog.show()
            }

            // A 36dp square with an 18dp corner radius makes the avatar a circle. A tap on it
            // reuses the name's click handler.
            profilePhoto = ankoView({ RoundedImageView(it) }, theme = 0) {
                id = View.generateViewId()
                cornerRadius = context.dip(18).toFloat()
                scaleType = ImageView.ScaleType.CENTER_CROP
                setOnClickListener {
                    profileName.callOnClick()
                }
            }.lparams(context.dip(36), context.dip(36)) {
                topMargin = context.dip(8)
                bottomMargin = context.dip(8)
            }

            val content = linearLayout {
                id = View.generateViewId()
                orientation = LinearLayout.VERTICAL
                minimumHeight = context.dip(36)

                profileName = textView {
                    id = View.generateViewId()
                    typeface = font
                    textSize = 14f
                    maxLines = 1
                    textColorResource = R.color.colorBlack
                    setLinkTextColor(ContextCompat.getColor(context, R.color.colorAction))
                    onClick {
                        val user = currentItem?.user
                        // The profile opens only for a non-empty login that is not listed in
                        // Connection.ignoreLogin.
                        if (user != null && user.login.isNotEmpty() && !Connection.ignoreLogin.contains(user.login))
                            commentCallback?.onProfileClick(user.login)
                    }
                }.lparams(wrapContent, wrapContent)

                messageText = textView {
                    id = View.generateViewId()
                    textSize = 14f
                    textColorResource = R.color.colorBlack
                    // Tapping the message opens the action sheet. rootLayout is assigned in the
                    // also block before any tap can happen, so the lateinit field is set by then.
                    onClick {
                        rootLayout.callOnClick()
                    }
                    // Text selection is turned off so that taps reach the click and link handling
                    // instead of starting a selection.
                    setTextIsSelectable(false)
                    linksClickable = true
                    setLinkTextColor(ContextCompat.getColor(context, R.color.colorAction))
                }.lparams(wrapContent, wrapContent)
            }.lparams(matchParent, wrapContent) {
                // The content column is placed to the right of the avatar and stretches to the
                // parent's end.
                alignParentEnd()
                rightOf(profilePhoto)
                leftMargin = context.dip(12)
                topMargin = context.dip(8)
                bottomMargin = context.dip(8)
            }

            // The tree view fills the height of the content column through the top and bottom
            // alignment rules; its depth is set in bind.
            commentTreeView = ankoView({ CommentTreeView(it) }, theme = 0) {
                id = View.generateViewId()
            }.lparams(wrapContent, matchParent) {
                alignParentLeft()
                addRule(RelativeLayout.ALIGN_TOP, content.id)
                addRule(RelativeLayout.ALIGN_BOTTOM, content.id)
            }

            // Horizontal padding of 20dp on both sides applies on top of the avatar's depth
            // margin.
            setPaddingRelative(context.dip(20), 0, context.dip(20), 0)
        }.also {
            rootLayout = it
        }
    }
}
