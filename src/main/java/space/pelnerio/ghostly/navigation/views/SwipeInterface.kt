/*
 * Lets a host decide whether SwipeLayout may intercept swipes now.
 */
package space.pelnerio.ghostly.navigation.views

interface SwipeInterface {
    fun isCanSwipe(): Boolean
}
