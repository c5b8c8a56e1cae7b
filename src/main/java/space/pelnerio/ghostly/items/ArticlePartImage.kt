/*
 * Shows one article block, either an image or a video thumbnail, and opens it on tap. createView
 * must run before bind. It works out maxWidth from the display and creates the image and caption
 * views that bind fills in. bind reads the JSON "type", sizes the image view, loads the picture
 * with Glide and stores url and isVideo. The touch listener later reads url and isVideo to choose
 * between a YouTube view intent and PhotoViewActivity.
 */
package space.pelnerio.ghostly.items

import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.beust.klaxon.JsonObject

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.windowManager
import org.jetbrains.anko.wrapContent

import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.support.SerializationUtils
import space.pelnerio.ghostly.ui.PhotoViewActivity
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.roundedImageView

class ArticlePartImage : BaseItem {

    private lateinit var imageView: ImageView
    private lateinit var descriptionTextView: TextView

    /**
     * Display width minus 40dp, matching the 20dp horizontal padding on each side. bind uses it as
     * the image width and as the base for every height.
     */
    private var maxWidth = 0

    /**
     * Holds the bare video id from "content" for videos and the full upload URL for images. The
     * touch listener reads it according to isVideo.
     */
    private var url: String? = null
    private var isVideo = false

    override val itemType get() = BaseItem.ARTICLE_PART_IMAGE

    override fun bind(data: Any) {
        // Any exception is only logged, so the views keep whatever the earlier steps or an earlier
        // bind left. Examples are "type" missing or not a String, which makes the cast throw.
        try {
            if (data !is JsonObject) return

            val type = data["type"] as String

            // Types other than "video" and "img" leave the views and the stored url unchanged.
            if (type == "video") {
                isVideo = true
                descriptionTextView.visibility = View.GONE
                imageView.layoutParams.width = maxWidth
                // 1.77 approximates a 16:9 frame. For example, maxWidth 1000 gives 1000 / 1.77 =
                // 564.97, truncated to 564.
                imageView.layoutParams.height = (maxWidth.div(1.77f)).toInt()
                val url = SerializationUtils.processString(data["content"])
                this.url = url
                GlideApp.with(imageView)
                        .load("https://img.youtube.com/vi/$url/hqdefault.jpg")
                        .into(imageView)
            } else if (type == "img") {
                isVideo = false
                val alt = SerializationUtils.processString(data["alt"])
                // A blank alt hides the caption so it takes no space under the image.
                if (alt.isBlank()) {
                    descriptionTextView.visibility = View.GONE
                } else {
                    descriptionTextView.visibility = View.VISIBLE
                    descriptionTextView.text = alt
                }
                val src = SerializationUtils.processString(data["src"])
                url = "https://articles.example/uploads/" + src
                var requestBuilder = GlideApp.with(imageView)
                        .load(url)
                // File names carry the image size as WIDTHxHEIGHT right before the extension
                val size = src.split(".")[src.split(".").lastIndex - 1].split("x")
                if (size.size == 2) {
                    // Width over height, so 1200/800 gives 1.5. With maxWidth 1000 the height is
                    // 666, and Glide is asked for exactly 1000x666.
                    val ratio = SerializationUtils.processInt(size[0]).toFloat().div(SerializationUtils.processInt(size[1]))
                    val height = (maxWidth.div(ratio)).toInt()
                    imageView.layoutParams.width = maxWidth
                    imageView.layoutParams.height = height
                    requestBuilder = requestBuilder
                            .override(maxWidth, height)
                } else {
                    // Names without a two-part size fall back to the same 16:9 box used for
                    // videos.
                    imageView.layoutParams.width = maxWidth
                    imageView.layoutParams.height = (maxWidth.div(1.77f)).toInt()
                }
                requestBuilder.into(imageView)
            }
        } catch (e: Exception) {
            Log.d("articlePartImage", e.toString())
        }
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View {

        val size = Point()
        ui.ctx.windowManager.defaultDisplay.getSize(size)

        maxWidth = size.x - ui.ctx.dip(40)

        return with(ui) {
            linearLayout {

                id = View.generateViewId()
                orientation = LinearLayout.VERTICAL

                verticalPadding = ctx.dip(16)
                horizontalPadding = ctx.dip(20)
                clipToPadding = false

                imageView = roundedImageView {
                    imageView ->

                    id = View.generateViewId()
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    cornerRadius = imageView.context.dip(3).toFloat()

                    // Only ACTION_UP starts an activity. Returning true consumes every event, so
                    // the view keeps receiving the gesture through to ACTION_UP.
                    setOnTouchListener { _, event ->

                        if (event.action == MotionEvent.ACTION_UP) {

                            val intent: Intent

                            if (isVideo) {
                                intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse("https://youtube.com/watch?v=$url")
                            } else {
                                // Passes the image URL and the tap's raw screen coordinates as the
                                // extras "uri", "eventX" and "eventY".
                                intent = Intent(imageView.context, PhotoViewActivity::class.java)
                                intent.putExtra("uri", url)
                                intent.putExtra("eventX", event.rawX)
                                intent.putExtra("eventY", event.rawY)
                            }

                            // Qualified to reach the property rather than the lambda parameter.
                            // The property is assigned once roundedImageView returns, so it is set
                            // before any touch arrives.
                            this@ArticlePartImage.imageView.context.startActivity(intent)

                        }
                        true
                    }

                }.lparams(matchParent, wrapContent)

                // bind always hides this caption for videos and shows it for images only when alt
                // is non-blank.
                descriptionTextView = textView {

                    id = View.generateViewId()
                    textSize = 14f
                    textColor = UiComponents.colorBlack60

                }.lparams(matchParent, wrapContent) {
                    topMargin = ctx.dip(8)
                }

            }
        }
    }

}
