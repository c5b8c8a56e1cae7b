/*
 * Shows two images side by side with an optional caption below them, filled from a JSON object
 * whose "src" array holds two upload file names and whose "alt" holds the caption. createView
 * measures the screen to set each image's width, so it must run before bind. bind then calls
 * processImage for each image, which sizes the view, starts the Glide load and stores the full
 * URL. The touch listeners read that stored URL to open the photo viewer.
 */
package space.pelnerio.ghostly.items

import android.content.Intent
import android.graphics.Point
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.makeramen.roundedimageview.RoundedImageView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.windowManager
import org.jetbrains.anko.wrapContent
import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.support.SerializationUtils
import space.pelnerio.ghostly.ui.PhotoViewActivity
import space.pelnerio.ghostly.ui.UiComponents

class ArticlePartGallery : BaseItem {

    internal lateinit var firstImageView: ImageView
    internal lateinit var secondImageView: ImageView

    /**
     * Full URLs from the latest processImage calls, read when a photo is tapped. They are null
     * before the first successful bind.
     */
    internal var firstUrl: String? = null
    internal var secondUrl: String? = null

    private lateinit var descriptionTextView: TextView
    /**
     * Pixel width given to each image. It stays 0 until createView sets it, and processImage uses
     * it for both width and height.
     */
    private var maxWidth = 0

    override val itemType: Int get() = 13

    /**
     * Builds the URL, sizes the view to maxWidth and a height derived from the aspect ratio in the
     * file name, then starts the load. For example, "a.1600x900.jpg" with maxWidth 450 gives ratio
     * 1.777… and height 253, and Glide is asked for 450x253.
     */
    private fun processImage(view: ImageView, src: String): String {
        val url = "https://media.example/uploads/" + src
        var request = GlideApp.with(view).load(url)

        // the image size is encoded in the file name as <width>x<height> before the extension
        val parts = src.split(".")
        // A name without a dot makes this index -1 and throws; the catch in bind then logs the
        // error.
        val dimensions = parts[parts.lastIndex - 1].split("x")
        if (dimensions.size == 2) {
            val aspectRatio = SerializationUtils.processInt(dimensions[0]).toFloat() / SerializationUtils.processInt(dimensions[1])
            val iw = maxWidth
            val ih = (iw / aspectRatio).toInt()

            view.layoutParams.width = iw
            view.layoutParams.height = ih

            request = request.override(iw, ih)
        } else {
            // Without a "WxH" part, a fixed ratio of 1.77 is used and Glide's size is not
            // overridden.
            val iw = maxWidth
            val ih = (iw / 1.77f).toInt()

            view.layoutParams.width = iw
            view.layoutParams.height = ih
        }
        request.into(view)

        return url
    }

    /**
     * Any failure is logged and ends binding at that point, so views and URLs set earlier in the
     * same call keep their new values.
     */
    override fun bind(data: Any) {
        try {
            if (data is JsonObject) {
                val description = SerializationUtils.processString(data["alt"])
                if (description.isBlank()) {
                    descriptionTextView.visibility = View.GONE
                } else {
                    descriptionTextView.visibility = View.VISIBLE
                    descriptionTextView.text = description
                }

                // Needs at least two string entries. If the second one fails, firstUrl is updated
                // but secondUrl keeps its previous value.
                val array = data["src"] as JsonArray<*>
                firstUrl = processImage(firstImageView, array[0] as String)
                secondUrl = processImage(secondImageView, array[1] as String)
            }
        } catch (e: Exception) {
            Log.d("articlePartImage", e.toString())
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        val size = Point()
        ctx.windowManager.defaultDisplay.getSize(size)
        // Screen width minus 60dp (two 20dp side paddings plus the 20dp gap), halved. On a 1080px
        // screen at density 3: (1080 - 180) / 2 = 450px.
        maxWidth = (size.x - dip(60)) / 2

        linearLayout {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL

            verticalPadding = dip(16)
            // Lets the images draw into the vertical padding instead of being cut at its edge.
            clipToPadding = false

            linearLayout {
                id = View.generateViewId()
                orientation = LinearLayout.HORIZONTAL

                horizontalPadding = dip(20)

                ankoView({ RoundedImageView(it) }, 0) {
                    id = View.generateViewId()

                    scaleType = ImageView.ScaleType.CENTER_CROP
                    cornerRadius = dip(3).toFloat()

                    // Returning true consumes every touch. Only ACTION_UP opens the viewer,
                    // passing the stored URL and the raw screen position of the lift.
                    setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_UP) {
                            val intent = Intent(context, PhotoViewActivity::class.java)
                            intent.putExtra("uri", firstUrl)
                            intent.putExtra("eventX", event.rawX)
                            intent.putExtra("eventY", event.rawY)
                            firstImageView.context.startActivity(intent)
                        }

                        true
                    }

                }.lparams(wrapContent, wrapContent, 1f).apply { firstImageView = this }
                space().lparams(dip(20), wrapContent)
                ankoView({ RoundedImageView(it) }, 0) {
                    id = View.generateViewId()

                    scaleType = ImageView.ScaleType.CENTER_CROP
                    cornerRadius = dip(3).toFloat()

                    setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_UP) {
                            val intent = Intent(context, PhotoViewActivity::class.java)
                            intent.putExtra("uri", secondUrl)
                            intent.putExtra("eventX", event.rawX)
                            intent.putExtra("eventY", event.rawY)
                            secondImageView.context.startActivity(intent)
                        }

                        true
                    }

                }.lparams(wrapContent, wrapContent, 1f).apply { secondImageView = this }

            }

            // Hidden by bind whenever the alt text is blank.
            descriptionTextView = textView {
                id = View.generateViewId()

                textSize = 14f
                textColor = UiComponents.colorBlack60

                horizontalPadding = dip(20)
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(8)
            }
        }
    }
}
