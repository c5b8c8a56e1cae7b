package space.pelnerio.ghostly.support.observable

class ObservableField<T>(private var field: T) : Observable<T> {
    private var listeners: MutableList<Observable.Listener<T>> = ArrayList()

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
     * twice. Do not add or remove listeners inside onPropertyChanged, since the list is being
     * iterated.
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
