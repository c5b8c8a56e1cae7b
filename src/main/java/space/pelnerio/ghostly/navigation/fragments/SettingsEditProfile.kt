package space.pelnerio.ghostly.navigation.fragments

/** Opens [EditProfileFragment] from the settings action bar. */
internal fun openEditProfileFragment(fragment: SettingsFragment) {
  // Each call opens a fresh EditProfileFragment instance rather than reusing an existing one.
  fragment.openFragment(EditProfileFragment())
}
