package space.pelnerio.ghostly.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import android.widget.ImageView

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.util.WeakHashMap

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.GlideApp

object Photos {
    /**
     * The larger side of a photo's thumbnail, in pixels. The receiver shows it blurred until the
     * photo itself is downloaded, so it only has to hold the colours.
     */
    private const val thumbnailSize = 48

    private val loaded = WeakHashMap<ImageView, String>()

    /**
     * Shows an uploaded photo in the view. The server gives photos as paths under its uploads
     * folder; a full URL is loaded as it is. With no photo the view is cleared. keep leaves a photo
     * already shown from the same path as it is, for bars that rebind on every data change; list
     * rows always load, since a recycled row still shows its last photo.
     */
    fun loader(view: ImageView, photo: String?, keep: Boolean = false) {
        if (photo.isNullOrEmpty()) {
            loaded.remove(view)
            GlideApp.with(view).clear(view)
            view.setImageDrawable(null)
            return
        }
        val url = if (photo.startsWith("http://") || photo.startsWith("https://")) photo else Connection.uploads + photo
        if (keep && loaded[view] == url && view.drawable != null) return
        loaded[view] = url
        GlideApp.with(view).load(url).into(view)
    }

    /**
     * Reads a picked image, shrunk so its larger side is at most maxSize and turned upright by its
     * EXIF orientation. Null when it can't be read.
     */
    fun getImage(context: Context?, uri: Uri?, maxSize: Int = 1980): Bitmap? {
        if (context == null || uri == null) return null
        return try {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sampleSize = 1
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSize) sampleSize *= 2
            val bitmap = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            } ?: return null
            val orientation = resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
            rotateBitmap(crop(bitmap, maxSize), orientation)
        } catch (e: Exception) {
            Log.d("Photos.getImage", e.toString())
            null
        }
    }

    /**
     * The size that fits width x height into a max x max box, keeping the aspect ratio; a
     * 4000x3000 photo in 1980 gives 1980x1485. Unknown sizes give the box itself.
     */
    fun calculateScale(max: Int, width: Int, height: Int): IntArray {
        if (width <= 0 || height <= 0) return intArrayOf(max, max)
        return if (width >= height)
            intArrayOf(max, Math.max(1, (height.toLong() * max / width).toInt()))
        else
            intArrayOf(Math.max(1, (width.toLong() * max / height).toInt()), max)
    }

    /**
     * Shrinks the bitmap so its larger side is at most max; a smaller bitmap is returned as it is.
     */
    fun crop(bitmap: Bitmap, max: Int): Bitmap {
        if (Math.max(bitmap.width, bitmap.height) <= max) return bitmap
        val size = calculateScale(max, bitmap.width, bitmap.height)
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true)
    }

    /**
     * The centre square of the bitmap, scaled to max x max: a wallpaper that covers the screen in
     * both orientations.
     */
    fun square(bitmap: Bitmap, max: Int): Bitmap? = try {
        val side = Math.min(bitmap.width, bitmap.height)
        val centre = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        Bitmap.createScaledBitmap(centre, max, max, true)
    } catch (e: Exception) {
        Log.d("Photos.square", e.toString())
        null
    }

    /**
     * A copy of the bitmap with the colour (usually translucent) painted over it.
     */
    fun overlay(bitmap: Bitmap, color: Int): Bitmap? = try {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(result).drawColor(color)
        result
    } catch (e: Exception) {
        Log.d("Photos.overlay", e.toString())
        null
    }

    fun getBitmapFromAsset(context: Context, name: String): Bitmap? = try {
        context.assets.open(name).use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        Log.d("Photos.asset", e.toString())
        null
    }

    /**
     * Decodes the file at every sampleSize-th pixel (1 or less reads it whole).
     */
    fun getScaledBitmap(path: String, sampleSize: Int): Bitmap? =
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = Math.max(1, sampleSize) })

    /**
     * Turns the bitmap upright by an EXIF orientation value; 0, 1 and unknown values leave it as
     * it is.
     */
    fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Width and height of the image file, or null when it is not a readable image.
     */
    fun getSize(uri: String): IntArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(uri, bounds)
        return if (bounds.outWidth > 0 && bounds.outHeight > 0) intArrayOf(bounds.outWidth, bounds.outHeight) else null
    }

    /**
     * A tiny JPEG of the image file that travels inside the photo message, or null when the file
     * can't be read.
     */
    fun generateThumbnail(context: Context, uri: String): ByteArray? = try {
        val size = getSize(uri) ?: throw IllegalArgumentException("not an image: $uri")
        var sampleSize = 1
        while (Math.max(size[0], size[1]) / (sampleSize * 2) >= thumbnailSize) sampleSize *= 2
        val bitmap = crop(getScaledBitmap(uri, sampleSize)!!, thumbnailSize)
        ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it)
            it.toByteArray()
        }
    } catch (e: Exception) {
        Log.d("Photos.thumbnail", e.toString())
        null
    }
}
