/*
 * Contract for a value holder that tells registered listeners when the value is set.
 */
package space.pelnerio.ghostly.support.observable

interface Observable<T> {
    var value: T
    fun addListener(listener: Listener<T>)
    fun removeListener(listener: Listener<T>)
    fun removeAllListeners()

    abstract class Listener<T> {
        abstract fun onPropertyChanged(value: T)
    }
}
