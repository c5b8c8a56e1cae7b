/*
 * Opens DialogInformationFragment for the fragment's current dialog, passing its id under the "id"
 * key.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.os.Bundle
import android.view.View
import kotlinx.coroutines.CoroutineScope

class OpenDialogInformationAction(
        private val fragment: DialogFragment
) {
    operator fun invoke(coroutineScope: CoroutineScope, view: View?) {
        val args = Bundle()
        args.putString("id", fragment.dialogId)
        fragment.openFragment(DialogInformationFragment(args))

    }
}
