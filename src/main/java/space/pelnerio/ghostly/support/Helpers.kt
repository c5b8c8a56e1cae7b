/*
 * Stateless helpers for random values, blurring a bitmap in place with RenderScript, timing a
 * block of code, readable file sizes and audio duration lookup.
 */
package space.pelnerio.ghostly.support

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log

import kotlin.random.Random

object Helpers {

    private var ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm "

    fun getRandomInt(from: Int, to: Int) : Int {
        // The result is from plus floor(random × to), so `to` acts as a width. For example,
        // getRandomInt(5, 10) gives 5..14.
        return (from + (Math.random() * to)).toInt()
    }

    fun randomString(length: Int): String {
        val bytes = ByteArray(length)
        Random.nextBytes(bytes)
        // The random bytes are decoded with the platform default charset.
        return String(bytes)
    }

    /**
     * The blur overwrites the caller's bitmap. The input allocation is both the source and the
     * target of forEach, then is copied back. RenderScript accepts radii in (0, 25].
     */
    fun blur(bitmap: Bitmap, context: Context, radius: Float = 8f) {
        val renderScript = RenderScript.create(context)
        val blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        val input  = Allocation.createFromBitmap(renderScript, bitmap)
        blurScript.setRadius(radius)
        blurScript.setInput(input)
        blurScript.forEach(input)
        input.copyTo(bitmap)
        // The allocation, script and context are destroyed on the success path.
        input.destroy()
        blurScript.destroy()
        renderScript.destroy()
    }

    fun benchmark(tag: String, body: () -> Unit) {
        val begin = System.currentTimeMillis()
        // Measures wall-clock milliseconds; if body throws, nothing is logged.
        body.invoke()
        Log.d(tag, "${System.currentTimeMillis() - begin}ms")
    }

    fun formatFileSize(size: Long): String {
        val result: String
        if (size < 1024) {
            // Sizes are formatted with the default locale, so the decimal separator can be a
            // comma. For example, 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
            result = String.format("%d B", size) // 1024 bytes == 1kB
        } else if (size < 1024 * 1024) {
            result = String.format("%.1f KB", size / 1024f)
        } else if (size < 1024 * 1024 * 1024) {
            result = String.format("%.1f MB", size / 1024f / 1024f)
        } else {
            result = String.format("%.1f GB", size / 1024f / 1024f / 1024f)
        }
        return result
    }

    fun generateRandomLatinString(sizeOfRandomString: Int): String {
        // The seed comes from getRandomInt(0, 9999), giving at most 9999 distinct sequences of
        // digits, lowercase letters and spaces.
        val random = Random(getRandomInt(0, 9999))
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString) sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
        return sb.toString()
    }

    fun getAudioDuration(path: String): Long {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(path)

            val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The metadata value is the duration in milliseconds; if it is missing, 0 is returned.
            return durationStr?.toLong() ?: 0

        } catch (e: Exception) {
            Log.d("getAudioDuration", e.toString())
            // Any failure, such as an unreadable path, is logged and returns 0.
            return 0
        } finally {
            // Runs on every path, so the retriever is always released.
            mmr.release()
        }
    }
}
