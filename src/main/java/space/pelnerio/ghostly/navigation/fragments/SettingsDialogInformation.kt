package space.pelnerio.ghostly.navigation.fragments

import android.os.Bundle
import space.pelnerio.ghostly.support.Auth

/** Opens [DialogInformationFragment] for the signed-in user's own profile. */
internal fun openDialogInformation(fragment: SettingsFragment) {
  val args = Bundle()
  // The dialog receives the current Auth.login under the "id" argument key.
  args.putString("id", Auth.login)
  fragment.openFragment(DialogInformationFragment(args))
}
