package space.pelnerio.ghostly.support.observable

import java.util.concurrent.CopyOnWriteArrayList

class ObservableField<T>(private var field: T) : Observable<T> {
    private var listeners: MutableList<Observable.Listener<T>> = CopyOnWriteArrayList()

    override fun addListener(listener: Observable.Listener<T>) {
        listeners.add(listener)
    }

    /**
     * Every assignment notifies, even when the new value equals the old one.
     */
    override var value: T
        get() = this.field
        set(value) {
            this.field = value
            notifyChange()
        }

    /**
     * Listeners run in the order added, on the caller's thread, and one added twice is called
     * twice. Each call goes over the listeners as they were when it began, so another thread may
     * add or remove one meanwhile (the socket's thread notifies while screens register on theirs).
     */
    fun notifyChange() {
        for (listener in listeners)
            listener.onPropertyChanged(field)
    }

    override fun removeAllListeners() {
        listeners.clear()
    }

    override fun removeListener(listener: Observable.Listener<T>) {
        listeners.remove(listener)
    }
}
