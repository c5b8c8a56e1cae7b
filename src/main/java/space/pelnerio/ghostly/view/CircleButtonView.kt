/*
 * Draws a filled circle centered in the view, sized from the smaller of its width and height less
 * the inner padding on each side. A tinted icon is drawn inside the circle, inset by the icon
 * padding. On API levels above 21 the view also gets the theme's borderless selectable background,
 * and disableSelectable can remove it.
 */
package space.pelnerio.ghostly.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import org.jetbrains.anko.dip
import space.pelnerio.ghostly.R

class CircleButtonView(context: Context) : View(context) {

    private var icon: Drawable? = null
    private var iconPadding = context.dip(4)
    private var innerPadding = 0
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        circlePaint.style = Paint.Style.FILL
        // Strictly greater than LOLLIPOP, so this applies only from API 22 on; disableSelectable
        // checks the same range.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val typedValue = TypedValue()
            val theme = context.theme
            theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true)
            setBackgroundResource(typedValue.resourceId)
        }
    }

    fun disableSelectable() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            background = null
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        // For a 48 × 40 px view with innerPadding 4 and iconPadding 4, radius = min(40, 32) / 2 =
        // 16. The icon is then shifted to (12, 8) and given 24 × 24 px bounds.
        val radius = Math.min(width - innerPadding * 2, height - innerPadding * 2) / 2
        canvas.drawCircle((width / 2f), (height / 2f), (radius.toFloat()), circlePaint)
        canvas.save()
        canvas.translate((width / 2f) - radius + iconPadding, (height / 2f) - radius + iconPadding)
        icon?.setBounds(0, 0, radius * 2 - iconPadding * 2, radius * 2 - iconPadding * 2)
        icon?.draw(canvas)
    }

    /**
     * Like the other setters, this only stores the value; nothing calls invalidate, so the change
     * appears at the next draw.
     */
    fun setCircleColor(color: Int) {
        circlePaint.color = color
    }

    fun setIcon(drawableId: Int, color: Int) {
        // If the drawable resolves to null, the previous icon is kept.
        val img = ContextCompat.getDrawable(context, drawableId)
        img?.let {
            DrawableCompat.setTint(it, color)
            icon = it
        }
    }

    fun setIconPadding(padding: Int) {
        this.iconPadding = padding
    }

    fun setInnerPadding(padding: Int) {
        this.innerPadding = padding
    }
}
