/*
 * Binds one chat message to a single custom view and paints it directly on the canvas. setMessage
 * resets all per-message state, works out which parts show (head, date, status, reply, text,
 * photo, voice or document), builds the text layout, starts asynchronous avatar and photo loads,
 * and ends by requesting layout and a redraw. onMeasure turns those flags and sizes into a height
 * and sets isExtraAttachMargin, which onDraw and the attachment hit tests then read, so a measure
 * pass must follow each bind before drawing or touch handling is correct. onDraw walks a
 * translated canvas top to bottom, and the touch methods repeat the same offsets to find which
 * drawn part a finger is on. While attached, the view listens to the audio player and the file
 * manager to update the play icon and the download ring.
 */
package space.pelnerio.ghostly.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

import space.pelnerio.core.Connection
import space.pelnerio.core.Notifications
import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.MessageCallback
import space.pelnerio.ghostly.adapters.MessageView
import space.pelnerio.ghostly.managers.FileManager
import space.pelnerio.ghostly.model.Document
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Photo
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.navigation.UiHelpers
import space.pelnerio.ghostly.support.AudioPlayer
import space.pelnerio.ghostly.support.BlurTransformation
import space.pelnerio.ghostly.support.EmojiUtils
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.support.UiHandlers
import space.pelnerio.ghostly.ui.PhotoViewActivity
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.ui.WebUrlSpan

/**
 * Draws one chat message straight onto a canvas, with no child views. It can show a head (avatar
 * and author), time, delivery status, reply preview, text with links, and a photo, voice or
 * document attachment. Tap targets are found by recomputing the drawn layout in the hit-test methods.
 */
class MessagePlainView(context: Context, private val messageCallback: MessageCallback? = null) :
    View(context), MessageView, AudioPlayer.AudioPlayerListener, FileManager.FileManagerListener {
    /**
     * Width in pixels given to the text layout, document name and photo scaling; set in setMessage
     * from the column width left after padding, avatar, date and status.
     */
    private var textWidth = 0
    private var textHeight = 0
    private var photoChangeAnimator: ValueAnimator? = null
    private var dateWidth = 0
    private var dateHeight = 0
    private var messageAudioIsPlaying = false
    private var isContainsReply = false
    private var isAudioControlPressed = false
    private var isProfilePhotoPressed = false
    private var isReplyPressed = false
    private var isLinkPressed = false
    private var isStatusPressed = false
    private var isPhotoChangeAnimating = false
    private var isPhotoPressed = false
    private var isDisplayHead = false
    private var isDisplayDate = false
    private var isDisplayStatus = false
    private var isMessagePhoto = false
    private var isMessageAudio = false
    private var isMessageDocument = false
    private var documentName: String? = null
    private var documentIcon: Drawable? = null
    private var documentProgress = 0f
    private var isContainsLink = false
    /**
     * Bumped on each local photo load; a finished load applies its bitmap only if its captured
     * value still matches, so a result for an earlier bind of this recycled view is dropped.
     */
    private var messagePhotoLoadCounter = 0
    private var profilePhotoLoadCounter = 0
    /**
     * Written by onMeasure and read by onDraw, isAttachAudioArea and isAttachPhotoArea, so it is
     * only right after a measure pass that follows the latest setMessage.
     */
    private var isExtraAttachMargin = false
    private var messagePhotoIsLoading = false
    private var messagePhotoWidth = 0
    private var messagePhotoHeight = 0
    private var replyHeight = 0
    private var messageTitleTextHeight = 0
    private var messageStatus = 0
    private var touchStartX = 0F
    private var touchStartY = 0F
    private var messageId: String? = null
    private var replyId: String? = null
    private var replyTimestamp = 0
    private var profilePhoto: String? = null
    /**
     * Circle-cropped avatar; it is kept across binds while the author's photo name stays the same,
     * which avoids reloading it in a scrolling list.
     */
    private var profileBitmap: Bitmap? = null
    private var messagePhotoUrl: String? = null
    private var messageDateText: String? = null
    private var messageTitleText: String? = null
    private var replyTitle: String? = null
    private var replyDescription: String? = null
    private var messagePhotoBitmap: Bitmap? = null
    /**
     * Blurred preview drawn under the full photo while the full one is fetched; cleared when the
     * fade-in finishes.
     */
    private var messagePhotoBitmapThumbnail: Bitmap? = null
    private var messageAudioUri: String? = null
    private var messageText: CharSequence? = null
    private var textStaticLayout: StaticLayout? = null
    private var message: Message? = null
    private val messageEmojiTextPaint: TextPaint
    private val messagePhotoPaint: Paint
    private var textRect = Rect()
    /**
     * Bounds of the link under test, in text-layout coordinates.
     */
    private var linkRect = RectF()
    /**
     * Filled by getPressedLink with the selection shape of the tested span; onDraw paints this
     * same path behind the text while a link is pressed, so the last hit test decides what is
     * highlighted.
     */
    private var linkPath = Path()
    /**
     * The view always measures to the full display width, and the right-aligned date, status and
     * hit areas are placed from this value.
     */
    private var contentWidth = UiHelpers.getDisplayWidth(context)
    /**
     * Returns the URL of the WebUrlSpan under the touch, or null when no span matches. It rebuilds
     * the text block's top-left corner the way onDraw translates the canvas, moves the touch into
     * layout coordinates, and tests each span's selection bounds in turn, returning on the first
     * match.
     */
    private fun getPressedLink(event: MotionEvent): String? {
        if (isContainsLink && messageText is Spanned) {
            // Text top is the vertical padding plus the title block when a head shows plus the
            // reply block and its two margins when a reply exists; at density 1 with neither it is
            // 8 px.
            val topY = (context.dip(messageVerticalPadding) +
                    (if (isDisplayHead) messageTitleTextHeight + context.dip(
                        titleBottomMargin
                    ) else 0) +
                    if (isContainsReply) replyHeight + context.dip(
                        replyBorderMargin * 2
                    ) else 0)
            // Left edge of the content column: padding, avatar and its gap, 12 + 36 + 10 = 58 dp.
            val leftX = context.dip(messageHorizontalPadding + circlePhotoSize + photoRightMargin)
            val spanned = messageText as Spanned
            val spans = spanned.getSpans(0, spanned.length, WebUrlSpan::class.java)
            for (span in spans) {
                val start = spanned.getSpanStart(span)
                val end = spanned.getSpanEnd(span)
                val layout = textStaticLayout
                if (layout != null) {
                    layout.getSelectionPath(start, end, linkPath)
                    // The bounds are a rectangle, so a tap beside a link that wraps across lines
                    // can still fall inside them.
                    linkPath.computeBounds(linkRect, true)
                    if (linkRect.contains(
                                    event.x - leftX, event.y - topY)) {
                        return span.url
                    }
                }
            }
        }
        return null
    }

    /**
     * True when the touch lands on the square play or document icon under the text. Example at
     * density 1 with no head, no reply, 40 px of text and the extra margin set: topY = 8 + 40 + 8
     * = 56, so the box spans y 56 to 88 and x 58 to 90.
     */
    private fun isAttachAudioArea(event: MotionEvent): Boolean {
        var topY = (context.dip(messageVerticalPadding) + textHeight)
        if (isDisplayHead) topY += context.dip(titleBottomMargin) + UiComponents.titlePaintHeight.toInt()
        if (isContainsReply) {
            topY += replyHeight + context.dip(replyBorderMargin)
            if (isDisplayHead) topY += context.dip(messageVerticalPadding)
        }
        if (isExtraAttachMargin) {
            topY += context.dip(messageVerticalPadding)
        }
        return ((isMessageAudio || isMessageDocument)
                && event.x > context.dip(
            messageHorizontalPadding + circlePhotoSize + photoRightMargin
        ) && event.x < context.dip(
            messageHorizontalPadding + circlePhotoSize + photoRightMargin + iconAudioSize
        ) && event.y > topY && event.y < topY + context.dip(iconAudioSize))
    }

    /**
     * Same vertical offset as the audio box, but the hit box is the scaled photo size from
     * setMessage instead of a fixed icon square.
     */
    private fun isAttachPhotoArea(event: MotionEvent): Boolean {
        var topY = (context.dip(messageVerticalPadding) + textHeight)
        val leftX = context.dip(messageHorizontalPadding + circlePhotoSize + photoRightMargin)
        if (isDisplayHead) topY += context.dip(titleBottomMargin) + UiComponents.titlePaintHeight.toInt()
        if (isContainsReply) {
            topY += replyHeight + context.dip(replyBorderMargin)
            if (isDisplayHead) topY += context.dip(messageVerticalPadding)
        }
        if (isExtraAttachMargin) {
            topY += context.dip(messageVerticalPadding)
        }
        return (isMessagePhoto
                && event.x > leftX && event.x < leftX + messagePhotoWidth && event.y > topY && event.y < topY + messagePhotoHeight)
    }

    /**
     * When none of these flags is set at touch-up, the tap is treated as a plain tap on the
     * message and opens its menu.
     */
    private fun isControlElementPressed(): Boolean {
        return isPhotoPressed || isAudioControlPressed || isProfilePhotoPressed || isStatusPressed || isReplyPressed || isLinkPressed
    }

    /**
     * Player callbacks report a path, and only the voice message whose stored uri equals it
     * reacts.
     */
    private fun isCurrentAudio(path: String): Boolean {
        return isMessageAudio && messageAudioUri != null && path == messageAudioUri
    }

    /**
     * Avatar square of 36 dp placed at the padding corner; it only counts when a head is shown.
     */
    private fun isProfilePhotoArea(event: MotionEvent): Boolean {
        return (isDisplayHead && event.y > context.dip(messageVerticalPadding) && event.x > context.dip(
            messageHorizontalPadding
        ) && event.y < context.dip(
            messageVerticalPadding + circlePhotoSize
        ) && event.x < context.dip(
            messageHorizontalPadding + circlePhotoSize
        ))
    }

    /**
     * Covers the reply block across the text width, starting below the head when one is shown.
     */
    private fun isReplyArea(event: MotionEvent): Boolean {
        var topY = context.dip(messageVerticalPadding)
        if (isDisplayHead) {
            topY += context.dip(messageHorizontalPadding) + UiComponents.titlePaintHeight.toInt()
        }
        val leftX = context.dip(messageHorizontalPadding + circlePhotoSize + photoRightMargin)
        return (isContainsReply && event.x > leftX && event.x < leftX + textWidth && event.y > topY && event.y < topY + replyHeight)
    }

    /**
     * Right-hand strip from the right padding back past the date width and status icon, spanning
     * from the top padding down to 2 × 8 + 16 = 32 dp; only active when the status is displayed.
     */
    private fun isStatusArea(event: MotionEvent): Boolean {
        return (isDisplayStatus && event.x < contentWidth - context.dip(messageHorizontalPadding) && event.x > contentWidth - context.dip(
            messageHorizontalPadding
        ) - dateWidth - context.dip(iconStatusSize) && event.y > context.dip(messageVerticalPadding) && event.y < context.dip(
            messageVerticalPadding * 2 + iconStatusSize
        ))
    }

    /**
     * Plain taps on the message ask the callback for a menu keyed by this message's id.
     */
    private fun openMessageMenu() {
        messageCallback?.onMenuRequested(messageId)
    }

    /**
     * Fades the full photo in over the blurred thumbnail by raising messagePhotoPaint's alpha from
     * 0 to 255 in 300 ms. At the last frame it pins alpha to 255, drops the thumbnail so onDraw
     * stops painting it, and clears the animator reference.
     */
    private fun startPhotoAnimation() {
        val animator = ObjectAnimator.ofFloat(0.0f, 1.0f)
        animator.addUpdateListener { value ->
            val alpha: Float = value.getAnimatedValue() as Float
            messagePhotoPaint.setAlpha((255 * alpha).toInt())
            if (alpha == 1.0f) {
                messagePhotoPaint.setAlpha(255)
                messagePhotoBitmapThumbnail = null
                photoChangeAnimator = null
                isPhotoChangeAnimating = false
            }
            invalidate()
        }
        animator.setDuration(300)
        photoChangeAnimator = animator
        animator.start()
    }

    /**
     * Registration lasts only while attached, so a detached recycled view gets no player or
     * download callbacks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AudioPlayer.addListener(this)
        FileManager.addListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AudioPlayer.removeListener(this)
        FileManager.removeListener(this)
    }

    /**
     * Paints in a fixed order: date at the right, head with avatar and title, status icon, then
     * the content column (reply, text, photo or audio/document icon) on one canvas that is moved
     * down after each block. Nothing is drawn until a message is bound.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null && message != null) {
            val topY = context.dip(messageVerticalPadding)
            if (isDisplayDate && messageDateText != null) {
                // With a head, the date is shifted so its centre lines up with the title;
                // otherwise it sits right at the top padding.
                val titleDiff =
                    if (isDisplayHead) (messageTitleTextHeight - dateHeight) / 2 else 0
                canvas.drawText(messageDateText!!, (width - context.dip(
                    messageHorizontalPadding
                ) - dateWidth).toFloat(), (topY + titleDiff + dateHeight).toFloat(),
                    UiComponents.dialogDatePaint)
            }
            if (isDisplayHead) {
                canvas.save()
                canvas.translate(context.dip(messageHorizontalPadding).toFloat(),
                    context.dip(messageVerticalPadding).toFloat())
                // A placeholder circle stands in until the avatar bitmap arrives.
                if (profileBitmap != null) {
                    canvas.drawBitmap(profileBitmap!!, 0F, 0F, UiComponents.bitmapPaint)
                } else {
                    canvas.drawCircle(context.dip(circlePhotoSize / 2).toFloat(),
                        context.dip(circlePhotoSize / 2).toFloat(),
                        context.dip(circlePhotoSize / 2).toFloat(), UiComponents.borderFillPaint)
                }
                if (messageTitleText != null) {
                    // The title baseline is its measured height, so its top lines up with the top
                    // padding.
                    canvas.drawText(messageTitleText!!,
                        context.dip(circlePhotoSize + photoRightMargin).toFloat(),
                        messageTitleTextHeight.toFloat(), UiComponents.dialogTitlePaint)
                }
                canvas.restore()
            }
            if (isDisplayStatus) {
                var drawable: Drawable? = null
                // Status values without a case here leave drawable null, and no icon is drawn.
                when (messageStatus) {
                    Message.error -> drawable = UiComponents.iconMessageError
                    Message.sent -> drawable = UiComponents.iconMessageSent
                    Message.waiting -> drawable = UiComponents.iconMessageWaiting
                    Message.delivered -> drawable = UiComponents.iconMessageDelivered
                    Message.read -> drawable = UiComponents.iconMessageRead
                    Message.broken -> drawable = UiComponents.iconMessageBroken
                }
                if (drawable != null) {
                    canvas.save()
                    canvas.translate((width - context.dip(messageHorizontalPadding)).toFloat(),
                        context.dip(messageVerticalPadding).toFloat())
                    val translateX: Float
                    val translateY: Int
                    // With a date shown, the icon is moved left past the date and its margin; the
                    // vertical centre follows whichever line it shares, the date line without a
                    // head or the title line with one.
                    if (isDisplayDate && !isDisplayHead) {
                        translateX =
                            (-dateWidth - context.dip(dateLeftMargin) - context.dip(iconStatusSize)).toFloat()
                        translateY = dateHeight
                    } else if (isDisplayHead) {
                        translateX =
                            (-dateWidth - context.dip(dateLeftMargin) - context.dip(iconStatusSize)).toFloat()
                        translateY = messageTitleTextHeight
                    } else {
                        // With no date the icon sits flush right and is centred 8 dp below the top
                        // padding; at density 1 its bounds run 8 px above and below that point, so
                        // y 8 to 24.
                        translateX = (-context.dip(iconStatusSize)).toFloat()
                        translateY = context.dip(iconStatusSize)
                    }
                    // The icon bounds are set around y = 0, so this translation puts its vertical
                    // centre halfway down the chosen line height.
                    canvas.translate(translateX, translateY / 2f)
                    drawable.setBounds(0, -context.dip(iconStatusSize / 2),
                        context.dip(iconStatusSize), context.dip(iconStatusSize / 2))
                    drawable.draw(canvas)
                    canvas.restore()
                }
            }
            // From here the canvas origin is the top-left of the content column, and each block
            // moves it down by its own height, matching the offsets the hit tests rebuild.
            canvas.save()
            canvas.translate(context.dip(messageHorizontalPadding + circlePhotoSize + photoRightMargin).toFloat(),
                context.dip(messageVerticalPadding).toFloat())
            if (isDisplayHead) {
                canvas.translate(0F,
                    (messageTitleTextHeight + context.dip(titleBottomMargin)).toFloat())
            }
            if (isContainsReply) {
                if (isDisplayHead) {
                    canvas.translate(0F, context.dip(replyBorderMargin).toFloat())
                }
                // The inner save keeps the reply's horizontal indent and text offsets from leaking
                // into the text and attachment drawing below.
                canvas.save()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(0F, 0F, context.dip(replyBorderWidth).toFloat(),
                        replyHeight.toFloat(), context.dip(replyBorderWidth).toFloat(),
                        context.dip(replyBorderWidth).toFloat(), UiComponents.borderFillPaint)
                } else {
                    canvas.drawRect(0F, 0F, context.dip(replyBorderWidth).toFloat(),
                        replyHeight.toFloat(), UiComponents.borderFillPaint)
                }
                canvas.translate(context.dip(replyBorderMargin).toFloat(), 0F)
                if (replyTitle != null) {
                    // drawText takes a baseline, so the canvas first moves down by each line's
                    // height.
                    canvas.translate(0F, UiComponents.titlePaintHeight)
                    canvas.drawText(replyTitle!!, 0F, 0F, UiComponents.titlePaint)
                }
                if (replyDescription != null) {
                    canvas.translate(0F,
                        (UiComponents.dialogDescriptionPaintHeight + context.dip(replyTextMargin)).toFloat())
                    canvas.drawText(replyDescription!!, 0F, 0F,
                        UiComponents.dialogDescriptionPaint)
                }
                canvas.restore()
                // Moves past the reply block and its margin so the message text starts below it.
                canvas.translate(0F,
                    (replyHeight + context.dip(replyBorderMargin)).toFloat())
            }
            if (textHeight > 0 && textStaticLayout != null) {
                if (isLinkPressed) {
                    // linkPath is in text-layout coordinates, which match the canvas here because
                    // the canvas is already moved to the text origin.
                    canvas.drawPath(linkPath, UiComponents.pressedLinkPaint)
                }
                textStaticLayout!!.draw(canvas)
            }
            if (isMessagePhoto) {
                // Attachments sit right under the text, moved further by the vertical padding when
                // onMeasure set the extra margin.
                val textHeightStart = textStaticLayout?.height ?: 0
                canvas.translate(0F, textHeightStart.toFloat())
                if (isExtraAttachMargin) {
                    canvas.translate(0F, context.dip(messageVerticalPadding).toFloat())
                }
                // The thumbnail is drawn first so the full photo can fade in over it through
                // messagePhotoPaint.
                if (messagePhotoIsLoading && messagePhotoBitmapThumbnail != null) {
                    canvas.drawBitmap(messagePhotoBitmapThumbnail!!, 0F, 0F,
                        UiComponents.bitmapPaint)
                }
                if (messagePhotoBitmap != null) {
                    canvas.drawBitmap(messagePhotoBitmap!!, 0F, 0F, messagePhotoPaint)
                }
            }
            if (isMessageAudio || isMessageDocument) {
                val textHeightStart = textStaticLayout?.height ?: 0
                canvas.translate(0F, textHeightStart.toFloat())
                if (isExtraAttachMargin) {
                    canvas.translate(0F, context.dip(messageVerticalPadding).toFloat())
                }
                // Documents show their own icon; voice shows pause while its clip plays and play
                // otherwise.
                val drawable = if (isMessageDocument) documentIcon else
                    if (messageAudioIsPlaying) UiComponents.iconPause else UiComponents.iconPlay
                if (drawable != null) {
                    drawable.setBounds(0, 0, context.dip(iconAudioSize),
                        context.dip(iconAudioSize))
                }
                drawable?.draw(canvas)
                if (isMessageDocument) {
                    // The name sits beside the icon; a download in progress rings the icon.
                    documentName?.let { canvas.drawText(it, context.dip(iconAudioSize + photoRightMargin).toFloat(),
                        (context.dip(iconAudioSize) + UiComponents.titlePaintHeight) / 2 - context.dip(2), UiComponents.titlePaint) }
                    // The arc starts at the top (-90°) and sweeps clockwise in proportion to
                    // progress; 0.25 gives a 90° quarter ring.
                    if (documentProgress > 0f) canvas.drawArc(0f, 0f, context.dip(iconAudioSize).toFloat(),
                        context.dip(iconAudioSize).toFloat(), -90f, 360 * documentProgress, false, UiComponents.bubbleDocumentProgressPaint)
                }
            }
            canvas.restore()
        }
    }

    /**
     * Height is built from the same blocks onDraw paints. At density 1 with a head, a 16 px status
     * icon, a 12 px title, 40 px of text and a 100 px photo: max(16, 12) + 4 + 40 = 60, plus 100 +
     * 8 for the photo = 168, at least the 36 px avatar, plus 16 of padding = 184. Width is always
     * contentWidth.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var desiredHeight = 0
        // The date and status share the top line, so only the taller of them counts.
        if (isDisplayDate) {
            desiredHeight = Math.max(desiredHeight, UiComponents.datePaintHeight.toInt())
        }
        if (isDisplayStatus) {
            desiredHeight = Math.max(desiredHeight, context.dip(iconStatusSize))
        }
        if (isDisplayHead) {
            // With a head the text goes under the title line; without one it shares the top line
            // with the date and status.
            desiredHeight = (Math.max(desiredHeight,
                messageTitleTextHeight) + context.dip(titleBottomMargin) + textHeight)
        } else if (textHeight > 0) {
            desiredHeight = Math.max(desiredHeight, textHeight)
        }
        // Reset here so a bind that drops its attachment does not keep the margin from an earlier
        // measure.
        isExtraAttachMargin = false
        if (isMessagePhoto) {
            desiredHeight += messagePhotoHeight
            // The extra gap only appears when something sits above the attachment, a head or
            // non-empty text.
            if (isDisplayHead || (textStaticLayout?.height ?: 0) > 0) {
                desiredHeight += context.dip(messageVerticalPadding)
                isExtraAttachMargin = true
            }
        }
        if (isMessageAudio || isMessageDocument) {
            desiredHeight += context.dip(iconAudioSize)
            if (isDisplayHead || (textStaticLayout?.height ?: 0) > 0) {
                desiredHeight += context.dip(messageVerticalPadding)
                isExtraAttachMargin = true
            }
        }
        if (isContainsReply) {
            desiredHeight += replyHeight + context.dip(replyBorderMargin)
            if (isDisplayHead) desiredHeight += context.dip(messageVerticalPadding)
        }
        // A head keeps the row at least as tall as the avatar.
        if (isDisplayHead) {
            desiredHeight = Math.max(context.dip(circlePhotoSize), desiredHeight)
        }
        desiredHeight += context.dip(messageVerticalPadding * 2)
        setMeasuredDimension(contentWidth, desiredHeight)
    }

    override fun onPlayerStarted(path: String) {
        if (isCurrentAudio(path)) {
            messageAudioIsPlaying = true
            invalidate()
        }
    }

    override fun onPlayerStopped(path: String) {
        if (isCurrentAudio(path)) {
            messageAudioIsPlaying = false
            invalidate()
        }
    }

    /**
     * Playback position is not shown by this view.
     */
    override fun onPositionChanged(path: String, position: Int) {}

    /**
     * Progress reports for other ids or for non-document messages are ignored.
     */
    override fun onFileProgressUpdate(id: String, type: Int, percent: Float) {
        if (isMessageDocument && id == messageId) {
            documentProgress = percent
            invalidate()
        }
    }

    /**
     * On down, each area check is skipped when the check right before it matched. On up, the first
     * pressed flag in the else-if order whose area still contains the finger fires its action, so
     * a finger that moved off the target does nothing. A tap with no pressed element opens the
     * message menu. The event is always consumed while a valid message is bound.
     */
    @SuppressLint("ClickableViewAccessibility") override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (message != null && message!!.isValid && event != null) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                isStatusPressed = false
                isProfilePhotoPressed = false
                isPhotoPressed = false
                isAudioControlPressed = false
                isReplyPressed = false
                isLinkPressed = false
                touchStartX = event.x
                touchStartY = event.y
                isStatusPressed = isStatusArea(event)
                isProfilePhotoPressed = !isStatusPressed && isProfilePhotoArea(event)
                isReplyPressed = !isProfilePhotoPressed && isReplyArea(event)
                isPhotoPressed = !isReplyPressed && isAttachPhotoArea(event)
                isAudioControlPressed = !isPhotoPressed && isAttachAudioArea(event)
                // getPressedLink also leaves the matched span's shape in linkPath, which the
                // redraw below highlights.
                isLinkPressed = !isAudioControlPressed && getPressedLink(event) != null
                if (isLinkPressed) {
                    invalidate()
                }
            }
            if (event.action == MotionEvent.ACTION_UP) {
                // Taking the same branch again at touch-up checks the finger is still on the
                // status icon.
                if (isStatusPressed && isStatusArea(event) && message != null && message!!.isValid) {
                    // resend messages in the error or broken state
                    if (messageStatus == Message.error || messageStatus == Message.broken) {
                        if (message != null) Connection.getInstance()
                            .sendMessage(message!!.id)
                    }
                } else if (isProfilePhotoPressed && isProfilePhotoArea(event) && message != null && message!!.isValid) {
                    if (message != null) messageCallback?.onProfileClicked(
                        message!!.author)
                } else if (isPhotoPressed && isAttachPhotoArea(event)) {
                    // Passes the photo uri and the raw screen position of the tap to the photo
                    // viewer.
                    val photoIntent = Intent(context, PhotoViewActivity::class.java)
                    photoIntent.putExtra("uri", messagePhotoUrl)
                    photoIntent.putExtra("eventX", event.rawX)
                    photoIntent.putExtra("eventY", event.rawY)
                    context.startActivity(photoIntent)
                } else if (isAudioControlPressed && isAttachAudioArea(event)) {
                    // A document opens once it is here, and is fetched before that.
                    if (isMessageDocument) message?.let { if (it.uri.isEmpty()) FileManager.downloadDocument(it.id, context)
                        else FileManager.openFile(it.uri, context) }
                    else if (message != null && message!!.uri != null) AudioPlayer.play(message!!.uri!!)
                } else if (isReplyPressed && isReplyArea(event)) {
                    if (message != null && replyId != null) messageCallback?.onReplyClicked(
                        replyId!!, replyTimestamp)
                } else if (isLinkPressed) {
                    // The link is tested again at the release position; a finger that slid off
                    // every link sends nothing but still redraws to clear the highlight.
                    val url = getPressedLink(event)
                    if (url != null) messageCallback?.onLinkClicked(url)
                    invalidate()
                }
                // After a handled element tap all flags are cleared; otherwise the plain-tap menu
                // opens.
                if (isControlElementPressed()) {
                    isPhotoPressed = false
                    isAudioControlPressed = false
                    isProfilePhotoPressed = false
                    isStatusPressed = false
                    isReplyPressed = false
                    isLinkPressed = false
                } else {
                    openMessageMenu()
                }
            }
            // A cancelled gesture drops every press and redraws to remove any link highlight.
            if (event.action == MotionEvent.ACTION_CANCEL){
                isPhotoPressed = false
                isAudioControlPressed = false
                isProfilePhotoPressed = false
                isStatusPressed = false
                isReplyPressed = false
                isLinkPressed = false
                invalidate()
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Rebinds this recycled view to a message, using the previous message to decide grouping.
     * Everything is reset first, then head, date and status visibility, widths, text layout,
     * attachment sizes and loads, read marking, avatar and reply are worked out. A null current
     * message leaves the old binding as it is.
     */
    override fun setMessage(author: Profile?, current: Message?, prev: Message?, next: Message?) {
        if (current == null) return
        message = current
        isContainsReply = false
        replyId = null
        replyTimestamp = 0
        replyTitle = null
        replyDescription = null
        replyHeight = 0
        isExtraAttachMargin = false
        isMessageAudio = false
        isMessageDocument = false
        messageAudioUri = null
        messageAudioIsPlaying = false
        isMessagePhoto = false
        messagePhotoUrl = null
        messageTitleText = null
        messageDateText = null
        messageText = null
        isContainsLink = false
        dateWidth = 0
        // This chain zeroes dateWidth, dateHeight and messageTitleTextHeight together.
        dateHeight = dateWidth
        messageTitleTextHeight = dateHeight
        // The cached avatar survives only when the new author has the same photo name and a bitmap
        // was already loaded.
        if (author?.photo != profilePhoto || profileBitmap == null) {
            profileBitmap = null
            profilePhoto = null
        }
        // Photo bitmaps and any running fade are dropped only when the view moves to a different
        // message, so rebinding the same message keeps its loaded photo without flashing.
        if (messageId != null && messageId != current.id) {
            photoChangeAnimator?.cancel()
            photoChangeAnimator = null
            isPhotoChangeAnimating = false
            messagePhotoPaint.setAlpha(255)
            messagePhotoBitmap = null
            messagePhotoBitmapThumbnail = null
            messagePhotoIsLoading = false
        }
        messageId = current.id
        val sameAuthor = prev != null && prev.author == current.author
        // A head shows when there is no previous message, the author changes, or at least 3600 s
        // passed since the previous message.
        isDisplayHead =
            (prev == null || prev.author != current.author || current.time - prev.time >= 3600)
        // The date shows for a new author or after a gap of at least 300 s. Example: the same
        // author at 10:00:00 and 10:04:59 shows no date on the second message.
        isDisplayDate =
            (!sameAuthor || prev == null || current.time - prev.time >= 5 * 60)
        // Status shows only on own messages: at a group start, on error or broken state, or when
        // it differs from the previous message's status.
        isDisplayStatus =
            current.isMy && (!sameAuthor || prev == null || current.status == Message.error || current.status == Message.broken || current.status != prev.status)
        // Column width for the first line: full width minus both paddings, the avatar and its gap
        // (12 × 2 + 36 + 10 = 70 dp).
        var availableWidth: Int = contentWidth - context.dip(messageHorizontalPadding * 2 + circlePhotoSize + photoRightMargin)
        if (isDisplayDate) {
            // Message time is in seconds, so it is scaled to milliseconds for a 24-hour
            // hour:minute label.
            messageDateText =
                DateFormat.format("HH:mm", current.time * 1000L).toString()
            UiComponents.dialogDatePaint.getTextBounds(messageDateText, 0,
                messageDateText!!.length, textRect)
            dateWidth = textRect.width()
            dateHeight = textRect.height()
            // Worked at density 1 with a 1080 px display and a 30 px date: 1080 − 70 = 1010, minus
            // 30 + 4 = 976, minus 16 + 4 for status = 956, and minus 4 more when date and status
            // both show = 952.
            availableWidth -= (dateWidth + context.dip(dateLeftMargin))
        }
        availableWidth -= context.dip(iconStatusSize + dateLeftMargin)
        if (isDisplayDate && isDisplayStatus) {
            availableWidth -= context.dip(dateLeftMargin)
        }
        if (isDisplayHead && author != null) {
            // An author with no name is shown as '@' plus the login, cut with an ellipsis to fit
            // beside the date and status.
            val title =
                TextUtils.ellipsize(if (author.name == null || author.name!!.length == 0) '@'.toString() + author.login
                else author.name, UiComponents.dialogTitlePaint,
                    availableWidth.toFloat(), TextUtils.TruncateAt.END)
            messageTitleText = title?.toString()
            messageTitleText?.let {
                UiComponents.dialogDatePaint.getTextBounds(it, 0, it.length, textRect)
                messageTitleTextHeight = textRect.height()
            }
        }
        // With a head, date and status sit on the title line, so the text gets the full column
        // width again; without one the narrower first-line width is kept for the text.
        if (isDisplayHead) {
            availableWidth =
                (contentWidth - context.dip(circlePhotoSize) - context.dip(
                    messageHorizontalPadding * 2
                ) - context.dip(photoRightMargin))
        }
        textWidth = availableWidth
        if (current.text.trim().length > 0) {
            // Text made only of emoji is drawn larger, and fewer emoji give a bigger size.
            val emojiCount: Int = EmojiUtils.consistsOfEmoji(current.text)
            if (current.isText() && emojiCount > 0) {
                // One emoji gives (5 − 1) × 8 + 18 = 50 sp; three give 2 × 8 + 18 = 34 sp.
                val emojiTextSize = 5 - emojiCount
                messageEmojiTextPaint.textSize =
                    context.sp(emojiTextSize * 8 + 18)
                    .toFloat()
                textStaticLayout = UiComponents.buildStaticLayout(current.text,
                    messageEmojiTextPaint, textWidth)
                messageText = current.text
            } else {
                // Linkify's URLSpans are swapped for WebUrlSpans because getPressedLink searches
                // by that class; isContainsLink turns on only when at least one span is found.
                if (UiComponents.containsUrls(current.text)) {
                    val spannable =
                        SpannableString(current.text)
                    Linkify.addLinks(spannable, Linkify.WEB_URLS)
                    val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
                    for (span in spans) {
                        isContainsLink = true
                        val start = spannable.getSpanStart(span)
                        val end = spannable.getSpanEnd(span)
                        spannable.removeSpan(span)
                        spannable.setSpan(WebUrlSpan(span.url), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    messageText = spannable
                } else {
                    messageText = current.text
                }
                // Text that is empty after trimming gets no layout and zero height.
                textStaticLayout = UiComponents.buildStaticLayout(messageText ?: "",
                    UiComponents.messageTextPaint, textWidth)
            }
            textHeight = textStaticLayout?.height ?: 0
        } else {
            textHeight = 0
            textStaticLayout = null
        }
        if (current.isPhoto) {
            val photo =
                current.body as Photo
            // A photo without positive dimensions is not treated as a photo at all, so no space or
            // load is set up.
            if (photo.width > 0 && photo.height > 0) {
                isMessagePhoto = true
                // The two values returned are used as the drawn width and height, with textWidth
                // passed as the width to fit.
                val sizes = Photos.calculateScale(textWidth, photo.width, photo.height)
                messagePhotoWidth = sizes[0]
                messagePhotoHeight = sizes[1]
                if (photo.localUri.isNotEmpty()) {
                    messagePhotoUrl = photo.localUri
                    messagePhotoLoadCounter++
                    if (messagePhotoLoadCounter == 10000) {
                        // The counter restarts at 1 after reaching 10000.
                        Log.d("wow", "so many loads")
                        messagePhotoLoadCounter = 1
                    }
                    // results of outdated loads are ignored
                    val myPhotoLoadCounter = messagePhotoLoadCounter
                    GlideApp.with(this).asBitmap().load(photo.localUri).listener(object :
                        RequestListener<Bitmap?> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>, isFirstResource: Boolean): Boolean {
                            // A failed load for the current bind drops the photo flag, though the
                            // space stays until the next measure.
                            post { if (myPhotoLoadCounter == messagePhotoLoadCounter) isMessagePhoto = false }
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // submit() calls back on a loader thread, so the view is updated on the UI thread.
                            post {
                                if (myPhotoLoadCounter == messagePhotoLoadCounter) {
                                    messagePhotoBitmap = resource
                                    if (messagePhotoIsLoading && messagePhotoBitmapThumbnail != null) {
                                        startPhotoAnimation()
                                    } else invalidate()
                                }
                            }
                            // Returning true stops Glide from handing the bitmap to the target,
                            // since this view keeps the bitmap itself.
                            return true
                        }
                    }).override(messagePhotoWidth, messagePhotoHeight).transform(RoundedCorners(photoCornerRadius)).submit()
                } else {
                    // No local copy yet: a blurred thumbnail is shown while FileManager fetches
                    // the full photo, and the view fades to it when the local load finishes.
                    messagePhotoIsLoading = true
                    val photoMessageId = current.id
                    try {
                        GlideApp.with(this).asBitmap().load(photo.thumbnailUri).listener(object :
                            RequestListener<Bitmap?> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>, isFirstResource: Boolean): Boolean {
                                // A failed thumbnail still triggers the full download.
                                FileManager.downloadPhoto(photoMessageId, context)
                                return false
                            }

                            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                if (resource != null) {
                                    // Only the message still bound gets the thumbnail.
                                    post { if (messageId == photoMessageId) { messagePhotoBitmapThumbnail = resource; invalidate() } }
                                    FileManager.downloadPhoto(photoMessageId, context)
                                }
                                return true
                            }
                        })
                                .transforms(BlurTransformation(context), RoundedCorners(photoCornerRadius))
                                .override(messagePhotoWidth, messagePhotoHeight).submit()
                    } catch (e: Exception) {
                        // If building the thumbnail request throws, the view skips the preview and
                        // only starts the download.
                        Log.d("photoPreview", e.toString())
                        FileManager.downloadPhoto(current.id, context)
                    }
                }
            }
        }
        if (current.isVoice) {
            isMessageAudio = true
            messageAudioUri = current.uri
            // Asks the player for the current state so a recycled view shows the right icon at
            // once.
            messageAudioIsPlaying = AudioPlayer.isNowPlay(messageAudioUri)
        }
        val document = if (current.isDocument) current.body as? Document else null
        if (document != null) {
            isMessageDocument = true
            // The name is cut to the column width minus the icon and its gap.
            documentName = UiHandlers.defaultEllipsize(document.name, UiComponents.titlePaint,
                (textWidth - context.dip(iconAudioSize + photoRightMargin)).toFloat())
            // An empty local uri means not yet downloaded, which picks the download icon; the same
            // test at touch-up picks download or open.
            documentIcon = if (document.localUri.isEmpty()) UiComponents.iconDocumentDownload else UiComponents.iconDocumentDownloaded
            // Restores any download progress already reported for this message.
            documentProgress = FileManager.getProgress(current.id)
        }
        messageStatus = current.status
        // Binding an incoming message that is not yet read marks it read through the connection
        // and removes its notification, so each bind of an unread incoming message triggers both.
        if (!current.isMy && messageStatus != Message.read) {
            Connection.getInstance()
                .updateStatus(current.id, current.dialog, Message.read)
            Notifications.messageCancel(current.id, current.author, context)
        }
        if (!author?.photo.isNullOrEmpty() && isDisplayHead) {
            // Skipped when the same photo is already loaded, which happens when rebinding messages
            // from one author.
            val needsLoad = !(profilePhoto == author?.photo && profileBitmap != null)
            profilePhoto = author?.photo
            if (needsLoad) {
                profilePhotoLoadCounter++
                if (profilePhotoLoadCounter == 10000) {
                    Log.d("wow", "so many profile loads")
                    profilePhotoLoadCounter = 1
                }
                // Captured so only the latest avatar request for this view sets profileBitmap.
                val myPhotoLoadCounter = profilePhotoLoadCounter
                // The avatar is fetched by photo name from the uploads path, sized to the avatar
                // square and cut into a circle.
                GlideApp.with(this).asBitmap()
                    .load("https://ghostly.example/uploads/" + profilePhoto).listener(
                    object : RequestListener<Bitmap?> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            post {
                                if (myPhotoLoadCounter == profilePhotoLoadCounter) {
                                    profileBitmap = resource
                                    if (resource != null) {
                                        invalidate()
                                    }
                                }
                            }
                            return true
                        }
                    }).override(context.dip(circlePhotoSize), context.dip(circlePhotoSize))
                    .centerCrop().circleCrop().submit()
            }
        }
        val replyUid = current.reply
        if (replyUid != null) {
            // The replied-to message is looked up by id in the current message's Realm; if it is
            // missing, no reply block shows.
            val replyMessage =
                current.realm.where(Message::class.java).equalTo("id", replyUid)
                    .findFirst()
            if (replyMessage != null) {
                val availableReplyTextWidth = (textWidth - context.dip(replyBorderWidth + replyBorderMargin)).toFloat()
                val profile =
                    current.realm.where(
                        Profile::class.java).equalTo("login", replyMessage.author)
                        .findFirst()
                // The reply author is shown by profile name, or as '@' plus the login when there
                // is no profile or name.
                val name = if (profile != null && !profile.name.isNullOrEmpty()) profile.name else '@'.toString() + replyMessage.author
                replyTitle = name?.let {
                    UiHandlers.defaultEllipsize(it,
                        UiComponents.titlePaint, availableReplyTextWidth)
                }
                val description =
                    if (replyMessage.text.length == 0) if (replyMessage.isPhoto) UiComponents.stringPhoto else if (replyMessage.isVoice) UiComponents.stringVoice else resources.getString(
                        R.string.message) else replyMessage.text
                replyDescription = UiHandlers.defaultEllipsize(description,
                    UiComponents.dialogDescriptionPaint, availableReplyTextWidth)
                replyId = replyMessage.id
                replyTimestamp = replyMessage.time
                Log.d("reply", replyId.toString())
                // Reply height is two text margins plus one title and one description line; at
                // density 1 with 17 px and 15 px lines that is 4 + 15 + 17 = 36 px.
                replyHeight = ((context.dip(
                    replyTextMargin * 2) + UiComponents.dialogDescriptionPaintHeight + UiComponents.titlePaintHeight).toInt())
                isContainsReply = true
            }
        }
        // The size depends on everything set above, so layout is requested before the redraw.
        requestLayout()
        invalidate()
    }

    /**
     * All sizes here are in dp and turned into pixels with dip() where they are used.
     */
    companion object {
        private const val attachTopMargin = 8
        private const val circlePhotoSize = 36
        private const val dateLeftMargin = 4
        private const val extraClickSpace = 8
        private const val iconAudioSize = 32
        private const val iconStatusSize = 16
        private const val messageHorizontalPadding = 12
        private const val messageVerticalPadding = 8
        private const val photoCornerRadius = 12
        private const val photoRightMargin = 10
        private const val replyBorderMargin = 8
        private const val replyBorderWidth = 2
        private const val replyTextMargin = 2
        private const val titleBottomMargin = 4
    }

    /**
     * The emoji paint's size is replaced on each emoji-only bind; the photo paint starts opaque
     * and is only faded by startPhotoAnimation.
     */
    init {
        messageEmojiTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        messageEmojiTextPaint.color = UiComponents.colorBlack90
        messageEmojiTextPaint.textSize = context.sp(32).toFloat()
        messagePhotoPaint = Paint()
        messagePhotoPaint.alpha = 255
    }
}
