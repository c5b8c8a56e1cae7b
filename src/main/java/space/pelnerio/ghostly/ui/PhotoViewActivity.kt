/*
 * Shows one photo full screen on a black backdrop. The photo is loaded as a bitmap through Glide,
 * and the activity is its own listener. When the bitmap arrives, onResourceReady moves to the main
 * thread, sets the image and grows it in from the tapped point. Drag callbacks from ZoomImageView
 * fade the backdrop, restore it on reset, or store a fly-off offset and call onBackPressed.
 * closeDirection then picks the exit animation, and every exit path ends in finish() with no
 * window transition.
 */
package space.pelnerio.ghostly.ui

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.support.BaseActivity
import space.pelnerio.ghostly.view.ZoomImageView

class PhotoViewActivity : BaseActivity(), RequestListener<Bitmap> {

    private lateinit var rootLayout: RelativeLayout
    private lateinit var photo: ZoomImageView
    /**
     * 0 means shrink-and-fade exit and 1 means slide away by translateX/translateY; only the
     * bounds callback sets it to 1.
     */
    private var closeDirection = 0
    private var translateX = 0f
    private var translateY = 0f
    /**
     * Lets a back press close at once while the photo is still invisible because no bitmap has
     * arrived.
     */
    private var isLoaded = false
    private val defaultDuration = 300L
    /**
     * Kept in a field so onSaveInstanceState can store it for recreation.
     */
    private var uri = ""

    private fun initPhoto(savedInstanceState: Bundle?) {
        try {
            val bundle = intent?.extras
            uri = bundle?.getString("uri") ?: ""
            savedInstanceState?.let {
                // A saved value overrides the intent extra, so a recreated activity reloads the
                // same photo.
                uri = it.getString("uri") ?: ""
            }
            if (uri.isEmpty()) finish()
            Log.d("uri", uri)
            var loadUrl = uri
            // Profile and web photos are stored as relative upload paths
            if (intent?.extras?.getBoolean("profile") == true
                    || intent?.extras?.getBoolean("isWeb") == true)
                loadUrl = "https://photo-host.example/uploads/" + uri
            // submit() loads without a view target, so the bitmap reaches the screen only through
            // onResourceReady.
            GlideApp.with(this).asBitmap().load(loadUrl).listener(this).submit()
        } catch (e: Exception) {
            Log.d("PhotoViewer", "$e")
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootLayout = relativeLayout {
            photo = ankoView({ ZoomImageView(it) }, theme = 0) {
                id = View.generateViewId()
                // Starts invisible; the fade-in and the alpha check in onBackPressed both depend
                // on this.
                alpha = 0f
                // Photo was dragged out of bounds: fly it off in the drag direction
                onBoundsCallback = { offsetX, top, distanceX, imageHeight ->
                    val restingTop = Math.max(1f, (photo.height - imageHeight) / 2)
                    closeDirection = 1
                    translateY = if (restingTop >= top) -(photo.height + top) else photo.height - top
                    translateX = if (offsetX > 0) -(offsetX + distanceX) else distanceX - offsetX
                    onBackPressed()
                }
                // Fade the backdrop as the photo moves away from its resting position
                onTranslateCallback = { top, imageHeight ->
                    val restingTop = Math.max(1f, (photo.height - imageHeight) / 2)
                    val fade = (Math.abs(restingTop - top) / restingTop * 255).toInt()
                    val backdropAlpha = 255 - fade
                    rootLayout.backgroundColor =
                        Color.argb(if (backdropAlpha > 255) 255 else if (backdropAlpha < 0) 0 else backdropAlpha,
                                0, 0, 0)
                }
                // Brings backdrop alpha back to 255 over half the default duration, for example
                // from 120 to 255 in 150 ms; it is skipped when the backdrop is already opaque.
                onResetCallback = {
                    if (rootLayout.background.alpha != 255) {
                        ObjectAnimator.ofInt(rootLayout.background.alpha, 255).apply {
                            duration = defaultDuration / 2
                            addUpdateListener {
                                rootLayout.backgroundColor =
                                    Color.argb(animatedValue as Int,
                                        0, 0, 0)
                            }
                            start()
                        }
                    }
                }
            }.lparams(matchParent, matchParent)
        }
        initPhoto(savedInstanceState)
    }

    override fun onBackPressed() {
        // Alpha below 1 means the fade-in is not done: with no bitmap the activity closes at once,
        // otherwise the press is ignored until the animation ends.
        if (photo.alpha != 1f) {
            if (!isLoaded) {
                finish()
                overridePendingTransition(0, 0)
            }
            return
        }

        when (closeDirection) {
            1 -> ObjectAnimator.ofFloat(0f, 1f).apply {
                duration = defaultDuration
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    photo.apply {
                        // Translation grows linearly with the fraction, so at 0.5 the photo is
                        // halfway along its fly-off vector.
                        translationY = translateY * value
                        translationX = translateX * value
                    }
                    // The last update has value 1, which ends the activity once the photo is off
                    // screen.
                    if (value == 1f) {
                        finish()
                        overridePendingTransition(0, 0)
                    }
                }
                start()
            }

            0 -> ObjectAnimator.ofFloat(1f, 0f).apply {
                duration = defaultDuration
                // Read once before the animation starts, so a backdrop that was dragged fully
                // transparent stays transparent while the photo shrinks.
                val hasAlpha = rootLayout.background.alpha != 0
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    photo.apply {
                        alpha = value
                        scaleX = value
                        scaleY = value
                    }
                    if (hasAlpha) {
                        // Backdrop alpha follows the same fraction; 0.5 gives (255 * 0.5).toInt()
                        // = 127.
                        rootLayout.backgroundColor = Color.argb(
                                (255 * value).toInt(), 0, 0, 0)
                    }
                    if (value == 0f) {
                        finish()
                        overridePendingTransition(0, 0)
                    }
                }
                start()
            }

            else -> {
                finish()
                overridePendingTransition(0, 0)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("uri", uri)
    }

    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        // submit() delivers on Glide's thread; the views and the animators need the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) return true.also { runOnUiThread { onResourceReady(resource, model, target, dataSource, isFirstResource) } }
        isLoaded = true
        photo.setImageBitmap(resource)
        if (photo.alpha != 1f) {
            // Bundle.getFloat gives 0f when a key is missing, so these are null only when there
            // are no extras; the pivot makes the photo grow from the touch point.
            val x = intent.extras?.getFloat("eventX")
            val y = intent.extras?.getFloat("eventY")
            if (x != null && y != null && resource != null) {
                photo.apply {
                    pivotX = x
                    pivotY = y
                }
            }
            // Fades and scales the photo and the backdrop together from 0 to full over the default
            // 300 ms.
            ObjectAnimator.ofFloat(0f, 1f).apply {
                duration = defaultDuration
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    photo.apply {
                        alpha = value
                        scaleX = value
                        scaleY = value
                    }
                    rootLayout.backgroundColor =
                        Color.argb((255 * value).toInt(), 0, 0, 0)
                }
                start()
            }
        }
        // Returning true marks the result as handled by this listener.
        return true
    }

    /**
     * Returns false so Glide continues its own failure handling, while the activity closes.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean) = false.also { finish() }

}
