/*
 * Shows a language picker dialog when the clicked view is tapped. The dialog is 80% of the display
 * width and holds a heading, a spinner of language names from LocaleManager with the current
 * language preselected, and a Save button. Save turns the selected name back into a language code
 * and applies it with LocaleManager.setLocale. It then closes the dialog and reopens the settings
 * fragment, so the screen is rebuilt with the new locale's strings.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import org.jetbrains.anko.UI
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.spinner
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.windowManager
import org.jetbrains.anko.wrapContent
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.LocaleManager
import space.pelnerio.ghostly.ui.UiComponents

/** Setups the dialog with language picking for app UI. */
class LanguageDialogClickListener(
    private val fragment: SettingsFragment,
    private val context: Context
) : View.OnClickListener {
  override fun onClick(view: View) {
    val size = Point()
    val windowManager = view.context.windowManager
    // Fills size with the display dimensions in pixels. Only size.x is used later, as the dialog
    // width: a 1080 px wide display gives (1080 * 0.8f).toInt() = 864 px.
    windowManager.defaultDisplay.getSize(size)
    val dialog = Dialog(view.context)
    // The spinner is created inside the layout builder, and this variable lets the Save handler
    // read it. It stays null until the builder block has run.
    var spinner: Spinner? = null
    val languages = LocaleManager.getLanguages(context)
    dialog.window?.setBackgroundDrawable(ColorDrawable(UiComponents.colorBackground))
    // The adapter is backed by the same list as languages, so a spinner position can index
    // languages directly in the Save handler.
    val arrayAdapter =
        ArrayAdapter(context, android.R.layout.simple_spinner_item, languages)

    dialog.setContentView(
        context.UI {
          scrollView {
            linearLayout {
              id = View.generateViewId()
              orientation = LinearLayout.VERTICAL
              val padding = dip(16)
              setPadding(padding, padding, padding, padding)
              clipToPadding = false
              textView {
                textResource = R.string.ui_language
                textColor = UiComponents.colorBlack90
                textSize = 16f
              }.lparams(matchParent, wrapContent) {
                bottomMargin = dip(16)
              }
              frameLayout {
                val language = spinner {
                  id = View.generateViewId()
                  UiComponents.processSpinnerStyle(this)
                  adapter = arrayAdapter
                  // Preselects the current language in three steps: read the stored language for
                  // the activity, turn it into a display name with getCodeLanguage, then find that
                  // name's position in the adapter. Both !! operators throw if the fragment has no
                  // activity or no language is stored.
                  setSelection(
                      arrayAdapter.getPosition(
                          LocaleManager.getCodeLanguage(
                              fragment.activity!!.baseContext,
                              LocaleManager.getLanguage(fragment.activity!!.baseContext)!!
                          )
                      )
                  )
                }.lparams(matchParent, wrapContent)
                // Stores the spinner for the Save handler.
                spinner = language
                imageView {
                  imageResource = R.drawable.ic_arrow_drop_down_black_24dp
                  UiComponents.makeIcon(this, UiComponents.colorBlack70)
                }.lparams(dip(24), dip(24)) {
                  // The frameLayout stacks its children, so this centres the arrow icon over the
                  // spinner's right edge.
                  gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                }
              }.lparams(matchParent, wrapContent)
              button {
                id = View.generateViewId()
                UiComponents.processButtonStyle(this, false, true)
                val padding2 = dip(12)
                bottomPadding = padding2
                leftPadding = dip(32)
                rightPadding = dip(32)
                topPadding = padding2
                text = resources.getString(R.string.save)
                // The selected position is mapped to a name through languages, and that name to a
                // code through getLanguageCode. If spinner is null, position 0 is used.
                setOnClickListener {
                  LocaleManager.setLocale(
                      this@LanguageDialogClickListener.context,
                      LocaleManager.getLanguageCode(
                          this@LanguageDialogClickListener.context,
                          languages[spinner?.selectedItemPosition ?: 0]
                      )
                  )
                  dialog.dismiss()
                  // Reopening the fragment redraws the settings screen with the newly set locale.
                  fragment.reopenFragment()
                }
              }.lparams {
                topMargin = dip(16)
              }
            }
          }
        }
            .view,
        ViewGroup.LayoutParams((size.x * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    )
    dialog.show()
  }
}
