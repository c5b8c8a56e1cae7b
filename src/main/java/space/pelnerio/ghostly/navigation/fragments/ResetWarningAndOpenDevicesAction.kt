/*
 * Hides the warning text, resets the conversation profile's warn level inside a database
 * transaction, then opens DevicesFragment for that profile's login.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.os.Bundle
import android.view.View
import kotlinx.coroutines.CoroutineScope

class ResetWarningAndOpenDevicesAction(
        val fragment: DialogFragment
) {
    operator fun invoke(coroutineScope: CoroutineScope, view: View?) {

        fragment.warningTextView.visibility = View.GONE
        try {
            fragment.db.executeTransaction {
                fragment.conversationProfile?.warnLevel = 0
            }
        } catch (e: Exception) {

        }
        // The login is read after the reset; with no profile a null "target" is passed.
        val args = Bundle()
        args.putString("target", fragment.conversationProfile?.login)
        fragment.openFragment(DevicesFragment(args))

    }
}
