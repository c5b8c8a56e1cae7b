/*
 * Callback through which a selected photo is delivered as a Bitmap that may be null.
 */
package space.pelnerio.ghostly.view

import android.graphics.Bitmap

interface IAttachEvents {
    fun onPhotoSelected(image: Bitmap?)
}
