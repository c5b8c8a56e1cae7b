package space.pelnerio.ghostly.view

import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.dip

import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.ui.UiComponents

/**
 * The strip of recent gallery photos in the attach sheet: square thumbnails, and a tap hands the
 * photo to onPhotoClick.
 */
class LastPhotosAdapter(private val photos: List<GalleryPhoto>, private val onPhotoClick: (GalleryPhoto) -> Unit) :
    RecyclerView.Adapter<LastPhotosAdapter.ViewHolder>() {

    override fun getItemCount() = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = RoundedImageView(parent.context)
        // 90dp squares, the size AttachDialog scales the thumbnails for, 14dp apart.
        val size = parent.context.dip(90)
        view.layoutParams = RecyclerView.LayoutParams(size, size).apply {
            marginStart = parent.context.dip(7)
            marginEnd = parent.context.dip(7)
        }
        view.cornerRadius = parent.context.dip(8).toFloat()
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        UiComponents.makeClickable(view, foreground = true)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val photo = photos[position]
        GlideApp.with(holder.view).load(photo.url).override(holder.view.layoutParams.width).centerCrop().into(holder.view)
        holder.view.setOnClickListener { onPhotoClick(photo) }
    }

    class ViewHolder(val view: RoundedImageView) : RecyclerView.ViewHolder(view)
}
