/*
 * Flips the app between night and day mode about 250 ms after the switch is toggled. The listener
 * first makes the switch unclickable and detaches itself, then posts a Runnable. The Runnable
 * ignores isChecked: it reads the current default night mode, sets the opposite mode, and saves it
 * through WallpaperManager.setTheme. It then syncs the fragment's switch and reopens the fragment.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import space.pelnerio.ghostly.managers.WallpaperManager

/**
 * A [CompoundButton.OnCheckedChangeListener] which switches the app between night and day themes.
 */
class NightModeSwitchListener(
    private val nightModeSwitch: SwitchCompat,
    private val fragment: SettingsFragment,
    private val context: Context
) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
    // Until the delayed toggle runs, further taps are blocked. The listener is removed so that
    // setting isChecked in the Runnable does not call this method again.
    nightModeSwitch.isClickable = false
    nightModeSwitch.setOnCheckedChangeListener(null)
    Handler()
        .postDelayed(
            object : Runnable {
              override fun run() {
                try {
                  // Flips whichever mode is current.
                  if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    WallpaperManager.setTheme(context, AppCompatDelegate.MODE_NIGHT_NO)
                    fragment.nightModeSwitch.isChecked = false
                  } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    WallpaperManager.setTheme(context, AppCompatDelegate.MODE_NIGHT_YES)
                    fragment.nightModeSwitch.isChecked = true
                  }
                  fragment.reopenFragment()
                } catch (e: Exception) {
                  // Any exception from the toggle or the reopen is logged at debug level and not
                  // rethrown.
                  Log.d("chaneNightMode", e.toString())
                }
              }
            },
            250
        )
  }
}
