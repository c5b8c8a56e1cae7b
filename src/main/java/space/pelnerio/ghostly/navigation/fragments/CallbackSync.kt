/*
 * One-shot listener on the sync flag: a false value ends the storage fragment's recovery loading
 * state, and any change unregisters it.
 */
package space.pelnerio.ghostly.navigation.fragments

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.support.observable.Observable

class CallbackSync(val fragment: StorageFragment): Observable.Listener<Boolean>() {
    override fun onPropertyChanged(value: Boolean) {
        if (!value) fragment.recoveryListener.onEnd()

        Connection.getInstance().syncInProcess.removeListener(this)
    }
}
