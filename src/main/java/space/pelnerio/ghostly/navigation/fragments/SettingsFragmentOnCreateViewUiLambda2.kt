package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import space.pelnerio.ghostly.managers.WallpaperManager

/**
 * Creates a [CompoundButton.OnCheckedChangeListener] which switches the app between night and day
 * themes.
 */
class SettingsFragmentOnCreateViewUiLambda2(
    private val nightModeSwitch: SwitchCompat,
    private val fragment: SettingsFragment,
    private val context: Context
) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
    // Blocks further taps and detaches this listener so repeated toggles cannot queue more delayed
    // theme switches.
    nightModeSwitch.isClickable = false
    nightModeSwitch.setOnCheckedChangeListener(null)
    // Delays the switch by 250 ms before changing the mode.
    Handler()
        .postDelayed(
            object : Runnable {
              override fun run() {
                try {
                  // In AppCompatDelegate, 2 is MODE_NIGHT_YES and 1 is MODE_NIGHT_NO, so this
                  // flips whichever mode is current.
                  if (AppCompatDelegate.getDefaultNightMode() == 2) {
                    AppCompatDelegate.setDefaultNightMode(1)
                    WallpaperManager.setTheme(context, 1)
                    fragment.nightModeSwitch.isChecked = false
                  } else {
                    AppCompatDelegate.setDefaultNightMode(2)
                    WallpaperManager.setTheme(context, 2)
                    fragment.nightModeSwitch.isChecked = true
                  }
                  // Rebuilds the fragment so its views are recreated under the new theme.
                  fragment.reopenFragment()
                } catch (e: Exception) {
                  Log.d("chaneNightMode", e.toString())
                }
              }
            },
            250
        )
  }
}
