/*
 * Receives recovery-export progress and updates the storage fragment's backup row on the UI
 * thread. Start swaps the backup information for a spinner, end restores it and re-enables the
 * create button, and error first ends and then shows a short toast. Each callback does nothing
 * when the fragment has no parent activity.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.util.Log
import android.view.View
import android.widget.Toast

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.RecoveryExportListener

class RecoveryListener(val fragment: StorageFragment): RecoveryExportListener {
    override fun onStart() {
        fragment.parentActivity?.runOnUiThread {
            try {
                fragment.recoveryBackupInformation.visibility = View.GONE
                fragment.recoveryLoadingIcon.visibility = View.VISIBLE
            } catch (e: Exception) {
                Log.d("generate", e.toString())
            }
        }
    }

    override fun onGenerated() {
        fragment.parentActivity?.runOnUiThread {

        }
    }

    override fun onError() {
        // The button and backup row are restored before the error toast is posted.
        onEnd()
        fragment.parentActivity?.let {
            it.runOnUiThread {
                val toast = Toast.makeText(it, R.string.error_pick, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    override fun onEnd() {
        fragment.parentActivity?.runOnUiThread {
            try {
                fragment.recoveryButton.isClickable = true
                fragment.showBackupInformation()
                fragment.recoveryBackupInformation.visibility = View.VISIBLE
                fragment.recoveryLoadingIcon.visibility = View.GONE
            } catch (e: Exception) {
                Log.d("generate", e.toString())
            }
        }
    }
}
