package space.pelnerio.ghostly.navigation.fragments

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.ui.DeleteActivity

/** Shows the exit confirmation or closes the app and show deleted UI depending on current state. */
internal fun handleExitRequest(fragment: SettingsFragment) {
  // The first request only shows the confirmation text. A second request, with exitConfirm set,
  // closes the app.
  if (fragment.exitConfirm) {
    val parentActivity = fragment.parentActivity
    // With no parent activity, the request does nothing.
    if (parentActivity != null) {
      parentActivity.moveTaskToBack(true)
      parentActivity.finish()
      parentActivity.startActivity<DeleteActivity>()
    }
  } else {
    fragment.exitDescriptionView.textResource = R.string.exit_confirmation
    fragment.exitConfirm = true
  }
}
