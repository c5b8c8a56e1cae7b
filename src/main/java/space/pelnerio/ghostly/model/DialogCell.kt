/*
 * Declares the read-only title, optional subtitle and photo, and online flag each dialog entry
 * provides.
 */
package space.pelnerio.ghostly.model

/**
 * Dialogs Model
 */
interface DialogCell {
    val dialogTitle: String
    val dialogSubtitle: String?
    val dialogPhoto: String?
    val dialogOnline: Boolean
}
