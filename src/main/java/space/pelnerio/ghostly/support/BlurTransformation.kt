/*
 * Glide transformation that blurs each loaded bitmap with RenderScript's intrinsic blur. It copies
 * the source into a native allocation, blurs it into a second allocation of the same type, then
 * copies the pixels out into a pooled bitmap. Both allocations are freed on every call.
 */
package space.pelnerio.ghostly.support

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class BlurTransformation(context: Context) : BitmapTransformation() {

    private val renderScript = RenderScript.create(context)
    /**
     * `U8_4` is four 8-bit channels per pixel, matching the ARGB_8888 bitmap taken from the pool
     * below.
     */
    private val blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val allocation = Allocation.createFromBitmap(renderScript, toTransform)
        val output = Allocation.createTyped(renderScript, allocation.type)

        // The intrinsic accepts radii above 0 up to 25, so 24 is near the strongest blur it
        // allows.
        blurScript.setRadius(24f)
        blurScript.setInput(allocation)
        blurScript.forEach(output)
        // The blurred pixels go to a bitmap from the pool, so the shared source stays as it is.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        output.copyTo(result)

        // The allocations hold native memory, so they are destroyed on each call rather than left
        // for the collector.
        allocation.destroy()
        output.destroy()

        return result
    }

    /**
     * This key keeps blurred results apart from others in Glide's disk cache, so it would have to
     * change along with the radius.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update("BLUR24".toByteArray())
}
