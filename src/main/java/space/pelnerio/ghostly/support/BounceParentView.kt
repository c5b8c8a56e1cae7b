/*
 * Interface for a parent that reports its last scroll value, as an `Int`.
 */
package space.pelnerio.ghostly.support

interface BounceParentView {
  fun getLastScroll(): Int
}
