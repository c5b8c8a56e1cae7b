/*
 * Immutable value holding a gallery image's URI, file path, suggested scale, dimensions and
 * orientation.
 */
package space.pelnerio.ghostly.view

import android.net.Uri

data class GalleryPhoto(
        val url: Uri,
        val path:String,
        val recommendScale: Int,
        val width: Int,
        val height: Int,
        val orientation: Int)
