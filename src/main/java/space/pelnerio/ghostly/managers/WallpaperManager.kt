/*
 * Stores the theme and font size in the default shared preferences and manages a wallpaper kept as
 * JPEG files in the app's internal files directory. saveWallpaper resizes a picture, tints it
 * according to the stored theme, writes it under nameOfWallpaper and raises isChanged, while
 * removeWallpaper deletes both files and also raises isChanged. The set and load methods read a
 * file or asset on a background thread and hand the bitmap to an ImageView on the UI thread. The
 * font size is cached in memory after its first read.
 */
package space.pelnerio.ghostly.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import com.bumptech.glide.signature.ObjectKey
import java.io.ByteArrayOutputStream
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.windowManager
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.support.Photos

object WallpaperManager {
    private const val prefSelectedTheme = "Theme"
    private const val prefFontSize = "FontSize"

    /**
     * The tinted file that the set methods display.
     */
    const val nameOfWallpaper = "wallpaper.jpg"
    /**
     * The untinted copy written by saveOriginalBitmap.
     */
    const val originalWallpaper = "_wallpaper.jpg"

    const val mountains = "mountains.jpg"
    const val forest = "forest.jpg"
    const val night = "night.jpg"

    const val defaultFontSize = 14f

    /**
     * Set to true by removeWallpaper and saveWallpaper but never reset in this object, so whoever
     * reads it must clear it.
     */
    var isChanged = false

    // 0 means the font size has not been read from preferences yet
    private var _fontSize = 0f
    const val increaseFontSize = 2f

    /**
     * Returns 1 when no theme has been stored yet.
     */
    fun getTheme(context: Context): Int =
        PreferenceManager.getDefaultSharedPreferences(context).getInt(prefSelectedTheme, 1)

    fun setTheme(context: Context, value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            putInt(prefSelectedTheme, value)
            apply()
        }
    }

    /**
     * The preference write is asynchronous, but the cache is updated at once, so getFontSize
     * returns the new value immediately.
     */
    fun setFontSize(value: Float) {
        PreferenceManager.getDefaultSharedPreferences(App.context).edit().apply {
            putFloat(prefFontSize, value)
            apply()
        }
        _fontSize = value
    }

    fun getFontSize(): Float {
        // Because 0 marks an unread value, a stored size of 0 makes every call read the
        // preferences again.
        if (_fontSize == 0f) {
            _fontSize =
                PreferenceManager.getDefaultSharedPreferences(App.context).getFloat(prefFontSize, defaultFontSize)
        }
        return _fontSize
    }

    fun removeWallpaper(context: Context) {
        doAsync {
            val galleryImage = File(context.filesDir, nameOfWallpaper)
            if (galleryImage.exists()) {
                galleryImage.delete()
            }

            val originalImage = File(context.filesDir, originalWallpaper)
            if (originalImage.exists()) {
                originalImage.delete()
            }

            // Set on the background thread after both deletions, so it may still be false when
            // removeWallpaper returns.
            isChanged = true //we know that the wallpaper has changed
        }
    }

    fun setWallpaper(view: View) {
        // Reset on the caller's thread before any file check.
        view.alpha = 1.0f
        doAsync {
            try {
                val internalStorage = view.context.filesDir
                val galleryImage = File(internalStorage, nameOfWallpaper)

                if (galleryImage.exists()) {
                    uiThread {
                        if (view is ImageView)
                            // The signature combines the file name and its last-modified time, so
                            // a rewritten file gets a new cache key and Glide does not show the
                            // old image under the same name.
                            GlideApp.with(view)
                                .load(galleryImage)
                                .signature(ObjectKey(galleryImage.name + "_" + galleryImage.lastModified()))
                                .into(view)
                    }
                } else {
                    // With no saved wallpaper, the view is made visible and its drawable is
                    // cleared.
                    uiThread {
                        try {
                            view.visibility = View.VISIBLE
                            if (view is ImageView) view.setImageDrawable(null)
                        } catch (e: Exception) {
                        }
                    }

                }
            } catch (e: Exception) {
                Log.d("setWallpaper", e.toString())
            }
        }
    }

    fun setMinWallpaper(view: View) {
        doAsync {
            try {
                val internalStorage = view.context.filesDir
                val galleryImage = File(internalStorage, nameOfWallpaper)

                if (galleryImage.exists()) {
                    var bitmap = BitmapFactory.decodeFile(galleryImage.path)
                    // Falls back to 512 when the view has no size yet. A 1080x1920 view gives
                    // 1920.
                    val max = if (view.width > 0 && view.height > 0) Math.max(view.width, view.height) else 512

                    // If Photos.square returns null, the !! throws; the catch below only logs it.
                    bitmap = Photos.square(bitmap, max)!!

                    if (view is ImageView)
                        uiThread {
                            view.setImageBitmap(bitmap)
                        }
                } else {
                    // With no file, the image is cleared and a white background is shown.
                    if (view is ImageView) {
                        uiThread {
                            view.setImageBitmap(null)
                            view.setBackgroundColor(Color.WHITE)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("loadWallpaper", e.toString())
            }
        }
    }

    fun loadWallpaper(view: View, name: String, min: Boolean = true) {
        doAsync {
            try {
                // When min is false, the asset bitmap is shown as decoded. Otherwise it is sized
                // from the view exactly as in setMinWallpaper.
                val temp = if (!min)
                    Photos.getBitmapFromAsset(view.context, name)
                else {
                    val max = if (view.width > 0 && view.height > 0) Math.max(view.width, view.height) else 512
                    Photos.square(Photos.getBitmapFromAsset(view.context, name)!!, max)
                }

                if (view is ImageView) uiThread {
                    view.setImageBitmap(temp)
                }
            } catch (e: Exception) {
                Log.d("loadWallpaper", e.toString())
            }
        }
    }

    /**
     * Runs on the caller's thread. The JPEG uses quality 95, and writeBytes replaces any earlier
     * content of the file.
     */
    fun saveOriginalBitmap(context: Context, input: Bitmap) {
        try {
            val stream = ByteArrayOutputStream()

            input.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            val galleryImage = File(context.filesDir, originalWallpaper)
            galleryImage.createNewFile()
            galleryImage.writeBytes(stream.toByteArray())

            stream.flush()
            stream.close()
        } catch (e: Exception) {
            Log.d("saveOriginalBitmap", e.toString())
        }
    }

    fun saveWallpaper(context: Context, input: Bitmap) {
        try {
            val displayMetrics = DisplayMetrics()
            context.windowManager.defaultDisplay.getMetrics(displayMetrics)

            // Uses the longer screen side, so a 1080x2340 display passes 2340 to Photos.square.
            val max = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)
            var bitmap = Photos.square(input, max)
            // An alpha of 210 out of 255 gives a mostly opaque layer: black under MODE_NIGHT_YES,
            // white otherwise.
            val color = if (getTheme(context) == AppCompatDelegate.MODE_NIGHT_YES) Color.argb(210, 0, 0, 0) else Color.argb(210, 255, 255, 255)

            bitmap = Photos.overlay(bitmap!!, color)

            val stream = ByteArrayOutputStream()

            bitmap?.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            val galleryImage = File(context.filesDir, nameOfWallpaper)
            galleryImage.createNewFile()
            galleryImage.writeBytes(stream.toByteArray())

            stream.flush()
            stream.close()

            // Reached only if every earlier step succeeded; any exception skips it and is just
            // logged.
            isChanged = true //we know that the wallpaper has changed
        } catch (e: Exception) {
            Log.d("saveWallpaper", e.toString())
        }
    }
}
