/*
 * Turns a Dialog into a conversation-list row drawn straight on the canvas. updateDialog does the
 * work up front: it picks the date text, the status icon and the photo, and cuts title and
 * description to the space left beside them, storing everything in private fields. onDraw only
 * reads those fields and places them around a fixed 52dp photo. So updateDialog must run before
 * the row is drawn, and again whenever the dialog changes, since nothing is recomputed while
 * drawing.
 */
package space.pelnerio.ghostly.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import org.jetbrains.anko.dip

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.Dates
import space.pelnerio.ghostly.support.UiHandlers
import space.pelnerio.ghostly.ui.UiComponents

/**
 * One row of the conversation list, drawn on the canvas: the contact's round photo with a dot
 * while online, the name, the last message or what it holds, its time, the delivery status of
 * one's own last message, and a dot while the chat has unread messages.
 */
class DialogView(context: Context) : View(context) {
    var dialogId: String? = null
        private set
    private var title: String? = null
    private var description: String? = null
    private var date: String? = null
    private var status: Drawable? = null
    private var isOnline = false
    private var isMarked = false
    private var photo: String? = null
    private var photoBitmap: Bitmap? = null

    init {
        UiComponents.makeClickable(this)
    }

    fun updateDialog(dialog: Dialog) {
        dialogId = dialog.id
        val profile = dialog.data
        val message = dialog.lastMessage
        isOnline = profile?.dialogOnline == true
        isMarked = dialog.marked == true
        date = message?.let {
            // Message time and now are both passed in seconds, so a message from the same day
            // shows formatShortDate and an older one shows getDayString.
            if (Dates.getDayTimestamp(it.time) == Dates.getDayTimestamp((System.currentTimeMillis() / 1000).toInt()))
                Dates.formatShortDate(it.time) else Dates.getDayString(it.time)
        }
        // Only one's own last message gets a status icon; a status outside the six listed leaves
        // none.
        status = if (message != null && message.author == Auth.login) when (message.status) {
            Message.error -> UiComponents.iconMessageError
            Message.sent -> UiComponents.iconMessageSent
            Message.waiting -> UiComponents.iconMessageWaiting
            Message.delivered -> UiComponents.iconMessageDelivered
            Message.read -> UiComponents.iconMessageRead
            Message.broken -> UiComponents.iconMessageBroken
            else -> null
        } else null

        // Before the first layout the width is 0, so the screen width stands in. On a 360dp screen
        // this leaves 360 − (16·3 + 52) = 260dp for text.
        val textWidth = (width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels) - dip(PADDING * 3 + PHOTO_SIZE)
        val dateWidth = (date?.let { UiComponents.dialogDatePaint.measureText(it) } ?: 0f) + (if (status != null) dip(STATUS_SIZE + 4) else 0)
        // The title gives way to the date and status on its line plus an 8dp gap; without a
        // profile title the row shows "@" and the dialog id.
        title = UiHandlers.defaultEllipsize(profile?.dialogTitle ?: "@" + dialog.id, UiComponents.dialogTitlePaint, textWidth - dateWidth - dip(8))
        // Non-empty message text wins; otherwise the message type picks a label. With no message
        // at all, the profile subtitle is shown.
        val text = message?.text?.takeIf { it.isNotEmpty() } ?: when (message?.type) {
            Message.photo -> UiComponents.stringPhoto
            Message.voice -> UiComponents.stringVoice
            Message.document -> UiComponents.stringDocument
            null -> profile?.dialogSubtitle
            else -> context.getString(R.string.message)
        }
        // Line breaks become spaces so the preview stays on one line. The width is 16dp narrower
        // when marked, keeping the text clear of the unread dot.
        description = UiHandlers.defaultEllipsize(text?.replace('\n', ' '), UiComponents.dialogDescriptionPaint,
            (textWidth - if (isMarked) dip(16) else 0).toFloat())

        val newPhoto = profile?.dialogPhoto
        // Clearing photoBitmap at once means a recycled row shows the plain circle rather than the
        // previous contact's photo.
        if (newPhoto != photo) {
            photo = newPhoto
            photoBitmap = null
            if (!newPhoto.isNullOrEmpty()) {
                GlideApp.with(this).asBitmap().load(Connection.uploads + newPhoto).listener(object : RequestListener<Bitmap?> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>, isFirstResource: Boolean) = false

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // A row rebound to another contact meanwhile drops this photo.
                        if (photo == newPhoto) post {
                            photoBitmap = resource
                            invalidate()
                        }
                        // Returning true tells Glide the resource was handled here, since the
                        // bitmap is kept in photoBitmap and drawn by onDraw.
                        return true
                    }
                }).override(dip(PHOTO_SIZE), dip(PHOTO_SIZE)).centerCrop().circleCrop().submit()
            }
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is 52 + 32 − 8 = 76dp, so the photo sits with 12dp above and below.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dip(PHOTO_SIZE + PADDING * 2 - 8))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val photoSize = dip(PHOTO_SIZE).toFloat()
        val top = (height - photoSize) / 2
        val left = dip(PADDING).toFloat()
        // Until the photo arrives, or when there is none, a filled circle of the same size stands
        // in.
        photoBitmap?.let { canvas.drawBitmap(it, left, top, UiComponents.bitmapPaint) }
            ?: canvas.drawCircle(left + photoSize / 2, top + photoSize / 2, photoSize / 2, UiComponents.borderFillPaint)
        if (isOnline) {
            // A 7dp circle in the background paint under the 5dp dot leaves a 2dp ring that parts
            // the dot from the photo.
            val x = left + photoSize - dip(6)
            val y = top + photoSize - dip(6)
            canvas.drawCircle(x, y, dip(7).toFloat(), UiComponents.backgroundPaint)
            canvas.drawCircle(x, y, dip(5).toFloat(), UiComponents.onlinePaint)
        }

        val textLeft = left + photoSize + dip(PADDING)
        val right = width - dip(PADDING).toFloat()
        val titleBaseline = height / 2f - dip(4)
        // Title and description sit 4dp either side of the row's middle.
        val descriptionBaseline = height / 2f + dip(4) + UiComponents.dialogDescriptionPaintHeight * 0.75f
        title?.let { canvas.drawText(it, textLeft, titleBaseline, UiComponents.dialogTitlePaint) }
        description?.let { canvas.drawText(it, textLeft, descriptionBaseline, UiComponents.dialogDescriptionPaint) }
        var dateLeft = right
        date?.let {
            dateLeft -= UiComponents.dialogDatePaint.measureText(it)
            canvas.drawText(it, dateLeft, titleBaseline, UiComponents.dialogDatePaint)
        }
        status?.let {
            val size = dip(STATUS_SIZE)
            // The status icon goes 4dp left of the date, or of the right padding when there is no
            // date. Its bottom lies 2dp below the title baseline.
            val statusLeft = (dateLeft - dip(4) - size).toInt()
            it.setBounds(statusLeft, (titleBaseline - size).toInt() + dip(2), statusLeft + size, titleBaseline.toInt() + dip(2))
            it.draw(canvas)
        }
        if (isMarked) {
            // The unread dot's right edge meets the right padding.
            canvas.drawCircle(right - dip(5), descriptionBaseline - UiComponents.dialogDescriptionPaintHeight * 0.3f,
                dip(5).toFloat(), UiComponents.counterBackgroundPaint)
        }
        // The 1px divider begins at the text column, so it does not run under the photo.
        canvas.drawRect(textLeft, height - 1f, width.toFloat(), height.toFloat(), UiComponents.delimiterPaint)
    }

    companion object {
        private const val PHOTO_SIZE = 52
        private const val PADDING = 16
        private const val STATUS_SIZE = 16
    }
}
