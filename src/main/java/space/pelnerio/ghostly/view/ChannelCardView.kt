/*
 * Draws a channel card entirely on the canvas: a translucent gray and a colored background fill, a
 * round photo or a placeholder circle, then an ellipsized title and description below it. The
 * width is fixed at 55% of the display width. onMeasure builds the outline path that onDraw fills,
 * so a measure has to happen before the card shows anything. setChannel resets the card,
 * ellipsizes the texts and starts an asynchronous Glide load. The load's callbacks later set the
 * photo and recolor the paints, then invalidate.
 */
package space.pelnerio.ghostly.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp
import org.jetbrains.anko.windowManager
import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.ui.UiComponents

class ChannelCardView(context: Context) : View(context) {

    companion object {
        const val PHOTO_SIZE = 42
        const val TITLE_MARGIN = 8
        const val SUBTITLE_MARGIN = 4
        const val PADDING = 16
    }

    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val subtitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used as the measured width regardless of the parent's spec: on a 1080 px wide display it is
     * (1080 * 0.55).toInt() = 594.
     */
    private val maxWidth: Int
    /**
     * Stays empty until onMeasure builds it, so both background fills draw nothing before the
     * first measure.
     */
    private var path = Path()
    private var rectF = RectF()
    private val backgroundGrayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var titleText: String? = null
    private var subtitleText: String? = null
    private var photoBitmap: Bitmap? = null

    /**
     * Compared by identity in the Glide callbacks, so a load started for an earlier channel cannot
     * change this card.
     */
    private var channel: Channel? = null

    init {
        val size = Point()
        context.windowManager.defaultDisplay.getSize(size)
        maxWidth = (size.x * 0.55f).toInt()
        titlePaint.typeface = UiComponents.mediumTypeface
        titlePaint.color = Color.WHITE
        titlePaint.textSize = context.sp(16).toFloat()
        subtitlePaint.color = Color.WHITE
        subtitlePaint.alpha = (255 * 0.7f).toInt()
        subtitlePaint.textSize = context.sp(14).toFloat()
        backgroundGrayPaint.color = UiComponents.colorBlack10
        backgroundPaint.style = Paint.Style.FILL
        UiComponents.makeClickable(this, false)
    }

    /**
     * Used when the channel has no photo or its load fails: opaque dark gray background with white
     * text. The subtitle alpha is (255 * 0.7).toInt() = 178.
     */
    private fun makeDefaultColors() {
        backgroundPaint.color = 0xFF333333.toInt()
        titlePaint.color = Color.WHITE
        subtitlePaint.color = Color.WHITE
        subtitlePaint.alpha = (255 * 0.7f).toInt()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        // backgroundPaint can be translucent, for example colorBlack60 while a photo loads, so
        // this gray fill shows through beneath it.
        canvas.drawPath(path, backgroundGrayPaint)
        canvas.drawPath(path, backgroundPaint)
        canvas.translate(context.dip(PADDING).toFloat(), context.dip(PADDING).toFloat())
        photoBitmap?.let {
            canvas.drawBitmap(it, 0f, 0f, UiComponents.bitmapPaint)
        } ?: run {
            val radius = context.dip(PHOTO_SIZE) / 2f
            canvas.drawCircle(radius, radius, radius, UiComponents.borderFillPaint)
        }
        // drawText treats y as the baseline, so moving down past the photo, the margin and the
        // title paint height puts the title baseline under the photo.
        canvas.translate(0f, context.dip(PHOTO_SIZE + TITLE_MARGIN).toFloat() + UiComponents.getTextPaintHeight(titlePaint))
        titleText?.let {
            canvas.drawText(it, 0f, 0f, titlePaint)
        }
        canvas.translate(0f, context.dip(SUBTITLE_MARGIN).toFloat() + UiComponents.getTextPaintHeight(subtitlePaint))
        subtitleText?.let {
            canvas.drawText(it, 0f, 0f, subtitlePaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height is dip(42 + 32 + 8 + 4) = dip(86) plus both text heights; at density 2 that
        // is 172 px plus the text.
        val totalHeight: Int = context.dip(PHOTO_SIZE + 2 * PADDING + TITLE_MARGIN + SUBTITLE_MARGIN) +
                UiComponents.getTextPaintHeight(titlePaint).toInt() +
                UiComponents.getTextPaintHeight(subtitlePaint).toInt()
        setMeasuredDimension(maxWidth, totalHeight)
        // left and top stay 0, so the outline always spans the whole measured view.
        rectF.bottom = totalHeight.toFloat()
        rectF.right = maxWidth.toFloat()
        UiComponents.buildPath(path, rectF, context.dip(PADDING))
    }

    fun setChannel(channel: Channel) {
        this.channel = channel
        // Shown until the photo load succeeds or fails.
        backgroundPaint.color = UiComponents.colorBlack60
        // Clears the previous channel's photo and texts so a reused card doesn't show them while
        // the new load runs.
        photoBitmap = null
        titleText = null
        subtitleText = null
        if (channel.photo.isNotBlank()) {
            GlideApp.with(this)
                    .asBitmap()
                    .load("https://app.example/uploads/${channel.photo}")
                    .listener(object : RequestListener<Bitmap> {

                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            // A load for a channel this card no longer shows is dropped.
                            if (this@ChannelCardView.channel !== channel) return false
                            makeDefaultColors()
                            invalidate()
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // Returning true here also keeps Glide from passing the bitmap on to
                            // the target.
                            if (this@ChannelCardView.channel !== channel) return true
                            photoBitmap = resource
                            resource?.let {
                                // Take the background from the photo's center pixel unless it is too bright
                                val pixel = it.getPixel(it.width / 2, it.height / 2)
                                if (UiComponents.colorBrightness(pixel) < 240) {
                                    backgroundPaint.color = pixel
                                } else {
                                    // Caps the background at an opaque light gray when the center
                                    // pixel is too bright.
                                    backgroundPaint.color = Color.argb(255, 240, 240, 240)
                                }
                                // Dark text goes with the light or photo-derived background.
                                titlePaint.color = UiComponents.colorBlack
                                subtitlePaint.color = UiComponents.colorBlack
                                subtitlePaint.alpha = (255 * 0.7f).toInt()
                            }
                            invalidate()
                            return true
                        }
                    })
                    .override(context.dip(PHOTO_SIZE), context.dip(PHOTO_SIZE))
                    .centerCrop()
                    .circleCrop()
                    .submit()
        } else {
            makeDefaultColors()
        }
        // At a 594 px width and density 2 this is 594 - 64 = 530 px for each text line.
        val maxTextWidth = maxWidth - context.dip(2 * PADDING).toFloat()
        // Text wider than maxTextWidth is cut at the end and an ellipsis is added, so each line
        // fits on the card.
        titleText = TextUtils.ellipsize(channel.title, titlePaint, maxTextWidth, TextUtils.TruncateAt.END)?.toString()
        subtitleText = TextUtils.ellipsize(channel.description, subtitlePaint, maxTextWidth, TextUtils.TruncateAt.END)?.toString()
        invalidate()
    }
}
