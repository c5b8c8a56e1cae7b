/*
 * Holds one shared set of typefaces, tinted icons, resolved colors and preconfigured paints for
 * the chat drawing code, plus helpers for rounded paths, text layout, bitmap drawing, link
 * detection and view styling. The icons and empty paints are created the first time the object is
 * touched. Their colors, sizes and filters stay at defaults until init runs initColors, initText
 * and initPaints in that order, then loads the asset fonts and strings. Callers read and write
 * these fields directly, so a change to one paint is seen by every drawing that uses it. The
 * helpers keep no state of their own besides bitmapPaint.
 */
package space.pelnerio.ghostly.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.sp
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.verticalPadding

import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.R

/**
 * Kotlin runs every property initializer below once, on first access to the object, so App.context
 * must be non-null by then or the !! calls throw a NullPointerException.
 */
object UiComponents {

    val mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val defaultTypeface = Typeface.create("sans-serif", Typeface.NORMAL)
    /**
     * Hold the system fonts until init replaces them with asset fonts, so code that reads them
     * before init gets these fallbacks.
     */
    var defaultSerifTypeface = defaultTypeface
    var montserratTypeface = mediumTypeface

    /**
     * SRC_IN keeps each icon's alpha shape and paints it in one flat color. initPaints replaces
     * this filter with one built from colorAction.
     */
    var iconColorFilter = PorterDuffColorFilter(
        ContextCompat.getColor(
            App.context!!,
            R.color.colorBlack70
        ), PorterDuff.Mode.SRC_IN
    )

    /**
     * getDrawable returns null when a drawable cannot be loaded, which is why initPaints tints
     * these icons through ?. calls.
     */
    val iconMessageBroken =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_key_black_24dp)
    val iconMessageError =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_error_black_24dp)
    val iconMessageWaiting =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_cloud_black_24dp)
    val iconMessageSent =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_time_black_24dp)
    val iconMessageDelivered =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_done_black_24dp)
    val iconMessageRead =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_done_all_black_24dp)
    val iconMessageAttach =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_attach_file_black_24dp)
    val iconMessageEdited =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_edit_black_24dp)

    /**
     * The In and Out play and pause icons load the same resources separately, and each copy is
     * mutate()d. Each copy can then keep its own color filter (the In or Out track icon color)
     * without recoloring the other.
     */
    val iconPlayInRounded = ContextCompat.getDrawable(
        App.context!!, R.drawable.ic_round_play_arrow_24px
    )?.mutate()
    val iconPauseInRounded = ContextCompat.getDrawable(
        App.context!!, R.drawable.ic_round_pause_24px
    )?.mutate()

    val iconPlayOutRounded = ContextCompat.getDrawable(
        App.context!!, R.drawable.ic_round_play_arrow_24px
    )?.mutate()
    val iconPauseOutRounded = ContextCompat.getDrawable(
        App.context!!, R.drawable.ic_round_pause_24px
    )?.mutate()

    /**
     * Mutated so that the filter in colorBubbleOut set by initPaints stays on these instances.
     */
    val iconDocumentDownload =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_cloud_download)?.mutate()
    val iconDocumentUpload =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_cloud_upload)?.mutate()
    val iconDocumentDownloaded =
        ContextCompat.getDrawable(App.context!!, R.drawable.ic_attach_file_black_24dp)?.mutate()

    val iconPlay = ContextCompat.getDrawable(App.context!!, R.drawable.ic_play_button)
    val iconPause = ContextCompat.getDrawable(App.context!!, R.drawable.ic_pause)

    /**
     * Every color is 0, which is fully transparent, until initColors fills it in.
     */
    var colorBlack = 0
    var colorBlack10 = 0
    var colorBlack60 = 0
    var colorBlack90 = 0
    var colorBlack70 = 0
    var colorBlack80 = 0
    var colorBlack50 = 0

    var colorDelimiter = 0
    var colorDelimiterLight = 0
    var colorAction = 0
    var colorBackground = 0
    var colorDateBackground = 0

    var colorBubbleIn = 0
    var colorBubbleOut = 0
    var colorBubbleInText = 0
    var colorBubbleOutText = 0
    var colorBubbleDate = 0
    var colorBubbleInReplyTitle = 0
    var colorBubbleInReplyDescription = 0
    var colorBubbleInReplyDecoration = 0
    var colorBubbleOutReplyTitle = 0
    var colorBubbleOutReplyDescription = 0
    var colorBubbleOutReplyDecoration = 0

    var colorBubbleTrackIn = 0
    var colorBubbleTrackOut = 0
    var colorBubbleTrackThumbIn = 0
    var colorBubbleTrackThumbOut = 0
    var colorBubbleTrackIconIn = 0
    var colorBubbleTrackIconOut = 0

    var colorBubbleLinkIn = 0
    var colorBubbleLinkOut = 0

    /**
     * Returns null below Lollipop because ViewOutlineProvider needs API 21. With clipOnlyTop, the
     * outline extends radius pixels below the view, so the bottom corners fall outside the view
     * and only the top corners look rounded. For width 200, height 100 and radius 16, the outline
     * is (0, 0, 200, 116).
     */
    private fun getRoundedOutlineProvider(
        radius: Float,
        clipOnlyTop: Boolean
    ): ViewOutlineProvider? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    if (view != null) {
                        if (clipOnlyTop) {
                            outline?.setRoundRect(0, 0, view.width, view.height + radius.toInt(), radius)
                        } else {
                            outline?.setRoundRect(0, 0, view.width, view.height, radius)
                        }
                    }
                }
            }
        } else {
            null
        }
    }

    /**
     * ContextCompat.getColor resolves each resource through the given context. The paints copy
     * these ints when initPaints runs, so changing a field later does not recolor paints that are
     * already configured.
     */
    private fun initColors(context: Context) {
        colorBlack = ContextCompat.getColor(context, R.color.colorBlack)
        colorBlack10 = ContextCompat.getColor(context, R.color.colorBlack10)
        colorBlack60 = ContextCompat.getColor(context, R.color.colorBlack60)
        colorBlack90 = ContextCompat.getColor(context, R.color.colorBlack90)
        colorBlack70 = ContextCompat.getColor(context, R.color.colorBlack70)
        colorBlack80 = ContextCompat.getColor(context, R.color.colorBlack80)
        colorBlack50 = ContextCompat.getColor(context, R.color.colorBlack50)
        colorDelimiter = ContextCompat.getColor(context, R.color.colorDelimiter)
        colorDelimiterLight = ContextCompat.getColor(context, R.color.colorDelimiterLight)
        colorAction = ContextCompat.getColor(context, R.color.colorAction)
        colorBackground = ContextCompat.getColor(context, R.color.colorWhite)
        colorDateBackground = ContextCompat.getColor(context, R.color.colorDateBackground)

        colorBubbleIn = ContextCompat.getColor(context, R.color.colorBubbleIn)
        colorBubbleOut = ContextCompat.getColor(context, R.color.colorBubbleOut)
        colorBubbleInText = ContextCompat.getColor(context, R.color.colorBubbleInText)
        colorBubbleOutText = ContextCompat.getColor(context, R.color.colorBubbleOutText)
        colorBubbleDate = ContextCompat.getColor(context, R.color.colorBubbleDate)
        colorBubbleInReplyTitle = ContextCompat.getColor(context, R.color.colorBubbleInReplyTitle)
        colorBubbleInReplyDescription = ContextCompat.getColor(context, R.color.colorBubbleInReplyDescription)
        colorBubbleInReplyDecoration = ContextCompat.getColor(context, R.color.colorBubbleInReplyDecoration)
        colorBubbleOutReplyTitle = ContextCompat.getColor(context, R.color.colorBubbleOutReplyTitle)
        colorBubbleOutReplyDescription = ContextCompat.getColor(context, R.color.colorBubbleOutReplyDescription)
        colorBubbleOutReplyDecoration = ContextCompat.getColor(context, R.color.colorBubbleOutReplyDecoration)

        colorBubbleTrackIn = ContextCompat.getColor(context, R.color.colorBubbleTrackIn)
        colorBubbleTrackOut = ContextCompat.getColor(context, R.color.colorBubbleTrackOut)
        colorBubbleTrackThumbIn = ContextCompat.getColor(context, R.color.colorBubbleTrackThumbIn)
        colorBubbleTrackThumbOut = ContextCompat.getColor(context, R.color.colorBubbleTrackThumbOut)
        colorBubbleTrackIconIn = ContextCompat.getColor(context, R.color.colorBubbleTrackIconIn)
        colorBubbleTrackIconOut = ContextCompat.getColor(context, R.color.colorBubbleTrackIconOut)

        colorBubbleLinkIn = ContextCompat.getColor(context, R.color.colorBubbleLinkIn)
        colorBubbleLinkOut = ContextCompat.getColor(context, R.color.colorBubbleLinkOut)
    }

    /**
     * Filled by initPaints from descent minus ascent, and 0 before that.
     */
    var datePaintHeight = 0f
    var titlePaintHeight = 0f
    var messageTextPaintHeight = 0f
    var dialogDescriptionPaintHeight = 0f

    /**
     * Every paint starts with only the anti-alias flag. initPaints sets color, size, typeface and
     * style, except where noted.
     */
    val dialogTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val dialogDescriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val dialogDatePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    val messageTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val descriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val hostPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Declared as TextPaint but used only as a 1 px stroke; borderFillPaint is the filled
     * counterpart.
     */
    val borderPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val borderFillPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val borderReplyOutPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val borderReplyInPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val dialogHeaderDateTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val dialogHeaderBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Shared by drawCenteredBitmap and drawScaledBitmap. Apart from the anti-alias flag, no other
     * setting is made on it.
     */
    val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The CLEAR transfer mode makes anything drawn with this paint erase the destination pixels to
     * transparent.
     */
    val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val onlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val pressedLinkPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val counterTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val counterBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val delimiterPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Declared var, so a caller can swap in a new Paint instance. Code that keeps its own
     * reference then no longer sees changes made through the field.
     */
    var bubbleInPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var bubbleOutPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var bubbleInTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var bubbleOutTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    var bubbleInAudioDurationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var bubbleOutAudioDurationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    var bubbleDatePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    var bubbleReplyTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var bubbleReplyContentPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var bubbleReplyDecorationPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var bubbleDocumentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var bubbleDocumentProgressPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var bubbleInDocumentNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var bubbleInDocumentSizePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    var bubbleOutDocumentNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var bubbleOutDocumentSizePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Depends on initColors for every color field and on initText for messageTextPaint's size,
     * which the height measurements near the end read.
     */
    private fun initPaints(context: Context) {
        pressedLinkPaint.color = colorAction
        // 51 of 255 is about 20 % opacity. This has to follow the color assignment, because
        // setting a color also replaces the alpha.
        pressedLinkPaint.alpha = 51
        // The 2 dp corner effect rounds the highlight's corners. FILL_AND_STROKE with a 2 dp
        // stroke centered on the path grows the filled area by about 1 dp on each side.
        pressedLinkPaint.pathEffect = CornerPathEffect(context.dip(2).toFloat())
        pressedLinkPaint.style = Paint.Style.FILL_AND_STROKE
        pressedLinkPaint.strokeWidth = context.dip(2).toFloat()

        counterTextPaint.color = ContextCompat.getColor(context, android.R.color.white)
        counterTextPaint.textSize = context.sp(14).toFloat()
        counterTextPaint.typeface = mediumTypeface
        counterTextPaint.style = Paint.Style.FILL
        counterBackgroundPaint.style = Paint.Style.FILL
        counterBackgroundPaint.color = colorAction

        dialogDescriptionPaint.color = colorBlack70
        dialogDescriptionPaint.textSize = context.sp(14).toFloat()
        dialogDescriptionPaint.typeface = defaultTypeface
        dialogDescriptionPaint.style = Paint.Style.FILL

        dialogDatePaint.color = colorBlack60
        dialogDatePaint.textSize = context.sp(14).toFloat()
        dialogDatePaint.typeface = mediumTypeface
        dialogDatePaint.style = Paint.Style.FILL

        dialogTitlePaint.color = colorBlack
        dialogTitlePaint.textSize = context.sp(16).toFloat()
        dialogTitlePaint.typeface = mediumTypeface
        dialogTitlePaint.style = Paint.Style.FILL

        titlePaint.color = colorBlack90
        titlePaint.textSize = context.sp(16).toFloat()
        titlePaint.typeface = mediumTypeface
        titlePaint.style = Paint.Style.FILL

        hostPaint.color = colorBlack70
        hostPaint.textSize = context.sp(12).toFloat()
        hostPaint.typeface = mediumTypeface
        hostPaint.style = Paint.Style.FILL

        descriptionPaint.color = colorBlack50
        descriptionPaint.textSize = context.sp(14).toFloat()
        descriptionPaint.typeface = defaultTypeface
        descriptionPaint.style = Paint.Style.FILL

        borderPaint.color = colorDelimiter
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 1f

        borderFillPaint.color = colorDelimiter
        borderFillPaint.style = Paint.Style.FILL
        borderFillPaint.strokeWidth = 1f

        borderReplyInPaint.color = ContextCompat.getColor(context, R.color.colorBorderReplyIn)
        borderReplyInPaint.style = Paint.Style.FILL
        borderReplyInPaint.strokeWidth = 1f

        borderReplyOutPaint.color = ContextCompat.getColor(context, R.color.colorBorderReplyOut)
        borderReplyOutPaint.style = Paint.Style.FILL
        borderReplyOutPaint.strokeWidth = 1f

        // All status icons and the plain play and pause icons share this single filter instance,
        // tinted in colorAction.
        iconColorFilter = PorterDuffColorFilter(colorAction, PorterDuff.Mode.SRC_IN)
        iconMessageBroken?.colorFilter = iconColorFilter
        iconMessageError?.colorFilter = iconColorFilter
        iconMessageDelivered?.colorFilter = iconColorFilter
        iconMessageRead?.colorFilter = iconColorFilter
        iconMessageSent?.colorFilter = iconColorFilter
        iconMessageWaiting?.colorFilter = iconColorFilter
        iconMessageAttach?.colorFilter = iconColorFilter
        iconMessageEdited?.colorFilter = iconColorFilter
        iconPause?.colorFilter = iconColorFilter
        iconPlay?.colorFilter = iconColorFilter

        // Built locally because only the four mutated rounded icons use them: the In pair gets the
        // In track icon color and the Out pair gets the Out color.
        val iconColorFilterAudioTrackIn = PorterDuffColorFilter(colorBubbleTrackIconIn, PorterDuff.Mode.SRC_ATOP)
        val iconColorFilterAudioTrackOut = PorterDuffColorFilter(colorBubbleTrackIconOut, PorterDuff.Mode.SRC_ATOP)

        iconPlayInRounded?.colorFilter = iconColorFilterAudioTrackIn
        iconPauseInRounded?.colorFilter = iconColorFilterAudioTrackIn

        iconPlayOutRounded?.colorFilter = iconColorFilterAudioTrackOut
        iconPauseOutRounded?.colorFilter = iconColorFilterAudioTrackOut

        backgroundPaint.color = colorBackground
        backgroundPaint.style = Paint.Style.FILL
        delimiterPaint.color = colorDelimiter
        delimiterPaint.style = Paint.Style.FILL

        // Measured only after each paint's text size is set. messageTextPaint's size comes from
        // initText, which is why init calls initText first.
        datePaintHeight = getTextPaintHeight(dialogDatePaint)
        titlePaintHeight = getTextPaintHeight(titlePaint)
        messageTextPaintHeight = getTextPaintHeight(messageTextPaint)
        dialogDescriptionPaintHeight = getTextPaintHeight(dialogDescriptionPaint)

        clearPaint.style = Paint.Style.FILL
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        onlinePaint.style = Paint.Style.FILL
        onlinePaint.color = colorAction

        bubbleInPaint.style = Paint.Style.FILL
        bubbleInPaint.color = colorBubbleIn

        bubbleOutPaint.style = Paint.Style.FILL
        bubbleOutPaint.color = colorBubbleOut

        bubbleInTextPaint.linkColor = colorBubbleLinkIn
        bubbleInTextPaint.color = colorBubbleInText
        bubbleInTextPaint.textSize = context.sp(16).toFloat()
        bubbleInTextPaint.typeface = defaultTypeface

        bubbleOutTextPaint.linkColor = colorBubbleLinkOut
        bubbleOutTextPaint.color = colorBubbleOutText
        // Copies the In size so that text in both bubble kinds is measured at the same size.
        bubbleOutTextPaint.textSize = bubbleInTextPaint.textSize
        bubbleOutTextPaint.typeface = defaultTypeface

        bubbleDatePaint.color = colorBubbleDate
        bubbleDatePaint.typeface = mediumTypeface
        bubbleDatePaint.textSize = context.sp(11).toFloat()

        dialogHeaderDateTextPaint.typeface = mediumTypeface
        // With CENTER alignment, the x passed to drawText is the middle of the text, not its left
        // edge.
        dialogHeaderDateTextPaint.textAlign = Paint.Align.CENTER
        dialogHeaderDateTextPaint.color = colorBlack70
        dialogHeaderDateTextPaint.textSize = context.sp(14).toFloat()

        dialogHeaderBackgroundPaint.style = Paint.Style.FILL
        dialogHeaderBackgroundPaint.color = colorDateBackground

        // Only typeface and size are set for the two reply text paints, and only style for the
        // decoration paint; this method assigns none of them a color.
        bubbleReplyTitlePaint.typeface = mediumTypeface
        bubbleReplyTitlePaint.textSize = context.sp(12).toFloat()

        bubbleReplyContentPaint.textSize = context.sp(13).toFloat()

        bubbleInAudioDurationPaint.textSize = context.sp(12).toFloat()
        bubbleInAudioDurationPaint.color = colorBubbleDate
        bubbleInAudioDurationPaint.typeface = mediumTypeface

        bubbleOutAudioDurationPaint.textSize = context.sp(12).toFloat()
        bubbleOutAudioDurationPaint.color = colorBubbleOutReplyTitle
        bubbleOutAudioDurationPaint.typeface = mediumTypeface

        bubbleReplyDecorationPaint.style = Paint.Style.FILL

        bubbleDocumentPaint.style = Paint.Style.FILL
        bubbleDocumentPaint.color = colorBackground

        // A 2 dp stroke with round caps, so the ends of a partial arc or line drawn with it are
        // rounded.
        bubbleDocumentProgressPaint.style = Paint.Style.STROKE
        bubbleDocumentProgressPaint.strokeWidth = context.dip(2).toFloat()
        bubbleDocumentProgressPaint.strokeCap = Paint.Cap.ROUND
        bubbleDocumentProgressPaint.color = colorBubbleOut

        // One SRC_IN filter in colorBubbleOut is shared by the three mutated document icons.
        val colorFilterDocument = PorterDuffColorFilter(colorBubbleOut, PorterDuff.Mode.SRC_IN)
        iconDocumentDownload?.colorFilter = colorFilterDocument
        iconDocumentDownloaded?.colorFilter = colorFilterDocument
        iconDocumentUpload?.colorFilter = colorFilterDocument

        bubbleInDocumentNamePaint.textSize = context.sp(14).toFloat()
        bubbleInDocumentNamePaint.color = colorBlack

        bubbleInDocumentSizePaint.textSize = context.sp(11).toFloat()
        bubbleInDocumentSizePaint.color = colorBlack70

        bubbleOutDocumentNamePaint.textSize = context.sp(14).toFloat()
        bubbleOutDocumentNamePaint.color = colorBubbleOutText

        bubbleOutDocumentSizePaint.textSize = context.sp(11).toFloat()
        bubbleOutDocumentSizePaint.color = colorBubbleOutReplyDescription
    }

    /**
     * Must run before initPaints, which measures messageTextPaint's height from the size set here.
     */
    private fun initText(context: Context) {
        messageTextPaint.color = colorBlack90
        messageTextPaint.linkColor = colorAction
        messageTextPaint.textSize = context.sp(16).toFloat()
    }

    /**
     * Localized labels, null until init loads them from resources.
     */
    var stringTyping: String? = null
    var stringVoice: String? = null
    var stringPhoto: String? = null
    var stringDocument: String? = null

    /**
     * Uses the same value for all four corners.
     */
    fun buildPath(path: Path, rect: RectF, radius: Int) {
        buildPath(path, rect, radius, radius, radius, radius)
    }

    /**
     * Each corner value is the full width and height of its arc's bounding oval, so it works as a
     * diameter. For a 100 × 50 rect with 20 on every corner, the straight edges stop 20 px from
     * each corner, and the quarter arcs of radius 10 are joined to them by the short lines that
     * arcTo adds. A corner value of 0 skips the arc and leaves a square corner. The path is reset
     * first, so the same Path object can be rebuilt on every call.
     */
    fun buildPath(
        path: Path, rect: RectF,
        topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int
    ) {
        val arcRect = RectF()
        path.reset()
        path.moveTo(rect.left, rect.top + topLeft)
        if (topLeft != 0) {
            arcRect.set(
                rect.left,
                rect.top,
                rect.left + topLeft.toFloat(),
                rect.top + topLeft.toFloat()
            )
            // A start angle of -180 is the oval's leftmost point. A clockwise sweep of 90 degrees
            // ends at its top, and each following corner starts 90 degrees further on.
            path.arcTo(arcRect, -180f, 90f)
        }
        path.lineTo(rect.right - topRight, rect.top)
        if (topRight != 0) {
            arcRect.set(
                rect.right - topRight, rect.top, rect.right,
                rect.top + topRight.toFloat()
            )
            path.arcTo(arcRect, -90f, 90f)
        }
        path.lineTo(rect.right, rect.bottom - bottomRight)
        if (bottomRight != 0) {
            arcRect.set(
                rect.right - bottomRight,
                rect.bottom - bottomRight,
                rect.right,
                rect.bottom
            )
            path.arcTo(arcRect, 0f, 90f)
        }
        path.lineTo(rect.left + bottomLeft, rect.bottom)
        if (bottomLeft != 0) {
            arcRect.set(
                rect.left,
                rect.bottom - bottomLeft,
                rect.left + bottomLeft,
                rect.bottom
            )
            path.arcTo(arcRect, 90f, 90f)
        }
        // Returns to the starting point before close(), so the outline ends where it began at the
        // top-left.
        path.lineTo(rect.left, rect.top + topLeft)
        path.close()
    }

    /**
     * The width is the wrap width in pixels. On API 24 and later, the builder uses high-quality
     * line breaking with hyphenation turned off. Older versions use the deprecated constructor
     * with a spacing multiplier of 1, no extra spacing and no font padding, and its break strategy
     * is not set.
     */
    @SuppressLint("SwitchIntDef")
    fun buildStaticLayout(
        text: CharSequence,
        paint: TextPaint,
        width: Int
    ): StaticLayout {
        val staticLayout: StaticLayout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build()
        } else {
            @Suppress("DEPRECATION")
            staticLayout = StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
        return staticLayout
    }

    /**
     * A weighted sum of the channels (299, 587 and 114 per thousand), giving 0 to 255. White gives
     * 255 and pure red gives 255 × 299 / 1000 = 76. The largest intermediate value, 255000, fits
     * easily in an Int.
     */
    fun colorBrightness(color: Int): Int {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
    }

    // Heuristic check whether the text may contain something that looks like a link
    fun containsUrls(message: CharSequence?): Boolean {
        // Null text, text shorter than 2 characters and text longer than 20480 characters all
        // return false without being scanned.
        if (message == null ||
            message.length < 2 || message.length > 20 * 1024
        ) {
            return false
        }
        val length = message.length

        // Three small state machines share one pass over the text: a run of digits, a ':' followed
        // by slashes, and a single dot followed by a character that is not a space.
        var digitsInRow = 0
        var schemeSequence = 0
        var dotSequence = 0
        var lastChar: Char = '\u0000'
        for (i in 0 until length) {
            val c = message[i]
            // Six digits in a row return true. Only a space resets the count, so "123-456" reaches
            // six and returns true, while "123 456" restarts at the space. A digit also zeroes the
            // other two sequences, so a digit right after a dot never triggers the dot rule below.
            if (c in '0'..'9') {
                digitsInRow++
                if (digitsInRow >= 6) {
                    return true
                }
                schemeSequence = 0
                dotSequence = 0
            } else if (c == ' ' || digitsInRow <= 0) {
                digitsInRow = 0
            }
            // An '@', '#', '/' or '$' at the very start of the text counts as a link.
            if ((c == '@' || c == '#' || c == '/' || c == '$') && i == 0) {
                return true
            }
            // The same four characters count when they follow a space or a newline, as in "hi
            // @name".
            if (i != 0 && (message[i - 1] == ' ' || message[i - 1] == '\n') &&
                (c == '@' || c == '#' || c == '/' || c == '$')
            ) {
                return true
            }
            if (c == ':') {
                schemeSequence = if (schemeSequence == 0) 1 else 0
            } else if (c == '/') {
                if (schemeSequence == 2) {
                    return true
                } else if (schemeSequence == 1) {
                    schemeSequence++
                } else {
                    schemeSequence = 0
                }
            } else if (c == '.') {
                // A dot counts only if it does not follow a space and the previous character was
                // not also a counted dot, so ".." resets to 0.
                if (dotSequence == 0 && lastChar != ' ') {
                    dotSequence++
                } else {
                    dotSequence = 0
                }
            } else {
                // A non-space character right after a single counted dot returns true: in
                // "example.com", the 'c' triggers it. In "end. Next", the space after the dot does
                // not.
                if (c != ' ' && lastChar == '.' && dotSequence == 1) {
                    return true
                }
                dotSequence = 0
            }
            lastChar = c
        }
        return false
    }

    /**
     * A recycled bitmap is skipped. If the size already matches, the bitmap is drawn as is.
     * Otherwise it is center-cropped: the larger of the two ratios makes the bitmap cover the
     * whole target, the canvas is scaled about the target's center, and the overflow is clipped.
     * For a 50 × 25 bitmap and a 100 × 100 target, the scale is max(2, 4) = 4. The bitmap is drawn
     * at (25, 38), which after scaling spans x from -50 to 150.
     */
    fun drawCenteredBitmap(canvas: Canvas, bitmap: Bitmap, width: Int, height: Int) {
        if (!bitmap.isRecycled) {
            val currentWidth = bitmap.width
            val currentHeight = bitmap.height

            if (currentWidth == width && currentHeight == height) {
                canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
            } else {
                val x = width / 2
                val y = height / 2
                val scale = Math.max(width.toDouble() / currentWidth, height.toDouble() / currentHeight).toFloat()
                // save and restore keep the clip and the scale from leaking into whatever the
                // caller draws next on this canvas.
                canvas.save()

                val rect = Rect()
                rect.set(0, 0, width, height)
                canvas.clipRect(rect)

                canvas.scale(scale, scale, x.toFloat(), y.toFloat())
                canvas.drawBitmap(bitmap, (x - currentWidth / 2).toFloat(), (y - currentHeight / 2).toFloat(), bitmapPaint)
                canvas.restore()
            }
        }
    }

    /**
     * A null or recycled bitmap draws nothing. Otherwise the whole bitmap (null source rect) is
     * stretched into (0, 0, width, height) without keeping its aspect ratio.
     */
    fun drawScaledBitmap(canvas: Canvas, bitmap: Bitmap?, width: Int, height: Int) {
        if (bitmap == null || bitmap.isRecycled) {
            return
        }
        canvas.save()
        val rect = Rect()
        rect.set(0, 0, width, height)

        canvas.drawBitmap(bitmap, null, rect, bitmapPaint)
        canvas.clipRect(0, 0, width, height)
        canvas.restore()
    }

    /**
     * Returns the widest line in pixels, or 0 for a layout with no lines. This can be less than
     * the wrap width given to buildStaticLayout when every line is shorter.
     */
    fun getMaxWidth(staticLayout: StaticLayout): Float {
        var width = 0f
        val count = staticLayout.lineCount
        for (i in 0 until count) {
            width = Math.max(staticLayout.getLineWidth(i), width)
        }
        return width
    }

    /**
     * ascent is negative, so this is the positive distance from the recommended top of a line to
     * its bottom, without leading.
     */
    fun getTextPaintHeight(paint: TextPaint) = paint.descent() - paint.ascent()

    /**
     * Uses the top and bottom font bounds instead of ascent and descent, and adds leading.
     */
    fun getTextPaintLineHeight(paint: TextPaint): Float {
        val fontMetrics = paint.fontMetrics
        return (fontMetrics.bottom - fontMetrics.top) + fontMetrics.leading
    }

    /**
     * Defaults to App.context. A null context returns at once and leaves every color, paint and
     * string at its default.
     */
    fun init(context: Context? = App.context) {
        if (context == null) {
            return
        }

        // Order matters: initPaints reads the color fields that initColors fills in and the message
        // text size that initText sets. Before init, every color is 0 (transparent) and every
        // string is null.
        initColors(context)
        initText(context)
        initPaints(context)

        // Loaded after initPaints, so none of the paints configured there use these fonts. They
        // affect only code that reads these fields afterward.
        montserratTypeface = Typeface.createFromAsset(context.assets, "fonts/Montserrat-Bold.ttf")
        defaultSerifTypeface = Typeface.createFromAsset(context.assets, "fonts/Merriweather-Regular.ttf")

        val resources = context.resources

        stringTyping = resources.getString(R.string.type_message)
        stringVoice = resources.getString(R.string.audio_message)
        stringPhoto = resources.getString(R.string.photo)
        stringDocument = resources.getString(R.string.document)
    }

    /**
     * Does nothing below Lollipop, not even setting isClickable. It resolves the theme's
     * selectable background (or its borderless variant) to a drawable resource. That drawable
     * becomes the foreground only when requested and on API 23+, where View.setForeground exists;
     * otherwise it replaces the view's background.
     */
    @SuppressLint("PrivateResource")
    fun makeClickable(view: View, borderLess: Boolean = false, foreground: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val outValue = TypedValue()
            val context = view.context
            context.theme.resolveAttribute(
                if (borderLess) R.attr.selectableItemBackgroundBorderless else R.attr.selectableItemBackground,
                outValue, true)

            if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.foreground = ContextCompat.getDrawable(view.context, outValue.resourceId)
            } else {
                view.setBackgroundResource(outValue.resourceId)
            }
            view.isClickable = true
        }
    }

    /**
     * Tints with a single color for every view state. The default FIT_XY stretches the image to
     * the view's bounds.
     */
    fun makeIcon(view: ImageView, color: Int, scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color))
        view.scaleType = scaleType
    }

    /**
     * The same two helpers called on the view itself, as the settings screen builds its rows.
     */
    fun View.makeClickable() = makeClickable(this)

    /**
     * Like the View extension above, it is a member extension and is callable only where
     * UiComponents is in scope as a receiver or import. It always uses FIT_XY.
     */
    fun ImageView.makeIcon(color: Int) = makeIcon(this, color)

    /**
     * A plain Float textSize is taken in sp, so 14f is 14 sp. Padding is 5 dp top and bottom and
     * 14 dp left and right. The dangerous flag picks the red background drawable instead of the
     * blue one.
     */
    fun processButtonStyle(button: Button, isDangerous: Boolean = false, isMinHeight: Boolean = false) {
        button.textColorResource = android.R.color.white
        button.backgroundResource = if (!isDangerous) R.drawable.button_blue_action else R.drawable.button_red_action
        button.textSize = 14f
        button.typeface = mediumTypeface
        button.isAllCaps = false
        button.verticalPadding = button.context.dip(5)
        button.horizontalPadding = button.context.dip(14)

        if (isMinHeight) {
            // TextView and View each keep their own minimum size, so both pairs are zeroed to let
            // the button shrink to its text plus padding.
            button.minHeight = 0
            button.minWidth = 0
            button.minimumHeight = 0
            button.minimumWidth = 0
        }

        // Clears any view animation attached to the button.
        button.animation = null
    }

    /**
     * Text is 16 sp with 4 dp of vertical padding. Horizontal padding is 0, so the text starts at
     * the view's edge over the shared input background.
     */
    fun processEditTextStyle(editText: TextView) {
        editText.textSize = 16f
        editText.textColor = colorBlack
        editText.setHintTextColor(colorBlack50)

        editText.verticalPadding = editText.context.dip(4)
        editText.horizontalPadding = 0

        editText.backgroundResource = R.drawable.input_simple_v2
    }

    /**
     * Uses the same padding and background as processEditTextStyle, so spinners and text fields
     * match.
     */
    fun processSpinnerStyle(spinner: Spinner) {
        spinner.verticalPadding = spinner.context.dip(4)
        spinner.horizontalPadding = 0

        spinner.backgroundResource = R.drawable.input_simple_v2
    }

    /**
     * A no-op below Lollipop. clipToOutline clips the view's drawing to the rounded outline, and
     * the outline also sets the shape of its elevation shadow. See getRoundedOutlineProvider for
     * how clipOnlyTop leaves the bottom corners square.
     */
    fun setRoundedOutlineProvider(view: View, radius: Float, clipOnlyTop: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getRoundedOutlineProvider(radius, clipOnlyTop)?.let {
                view.outlineProvider = it
                view.clipToOutline = true
            }
        }
    }

}
