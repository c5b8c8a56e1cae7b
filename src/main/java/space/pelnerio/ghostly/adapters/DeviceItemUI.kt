/*
 * Builds a device list row with Anko: a clickable title with a phone icon that opens a bottom
 * sheet showing a fingerprint of the current item's public key, drawn both as a HashView and as
 * grouped monospace text. The sheet also holds a switch that writes the item's verified flag back
 * through its realm inside a transaction. currentItem is shared state, read when the sheet is
 * built and again when the switch changes, so it must be set before the title is tapped.
 * createView must run before openVerifyMenu, because it assigns titleView.
 */
package space.pelnerio.ghostly.adapters

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.UI
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.switch
import org.jetbrains.anko.support.v4.nestedScrollView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight

import space.pelnerio.core.Crypto
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.ProfileDevice
import space.pelnerio.ghostly.support.UiHandlers
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.HashView

class DeviceItemUI: AnkoComponent<ViewGroup> {
  /**
   * Null is tolerated everywhere: the hash becomes null, the switch starts unchecked and the safe
   * calls skip any write.
   */
  var currentItem: ProfileDevice? = null
  /**
   * Assigned in createView; openVerifyMenu takes its context from here, so calling it earlier
   * throws UninitializedPropertyAccessException.
   */
  lateinit var titleView: TextView

  override fun createView(ui: AnkoContext<ViewGroup>): View {
    return with(ui) {
      frameLayout {
        relativeLayout {
          id = View.generateViewId()
          isClickable = true
          isFocusable = true
          titleView = textView {
            id = View.generateViewId()
            textResource = R.string.devices
            textSize = 14f
            textColor = UiComponents.colorBlack70
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1

            verticalPadding = dip(16)
            horizontalPadding = dip(20)
            isClickable = true
            isFocusable = true

            UiComponents.makeClickable(this, false)

            setOnClickListener {
              openVerifyMenu()
            }

            val icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_smartphone_black_24dp, null)
            // SRC_IN tints the icon with the same colour as the text; if the drawable cannot be
            // loaded, the safe call skips tinting and no icon is set.
            icon?.colorFilter = PorterDuffColorFilter(UiComponents.colorBlack70, PorterDuff.Mode.SRC_IN)
            compoundDrawablePadding = dip(12)
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
          }.lparams(width = matchParent, height = wrapContent)
        }.lparams(width = matchParent, height = wrapContent)
      }
    }
  }

  /**
   * A new dialog is built on every tap, so the sheet always reflects currentItem as it is at that
   * moment.
   */
  private fun openVerifyMenu() = with(BottomSheetDialog(titleView.context)) {
    val menu = titleView.context.UI {
      nestedScrollView {
        relativeLayout {
          backgroundColorResource = R.color.colorWhite
          clipToPadding = false
          topPadding = dip(32)
          leftPadding = dip(32)
          rightPadding = dip(32)
          bottomPadding = dip(16)

          // Stays null when there is no item or no public key; the HashView then gets null and the
          // text view is left empty.
          val hash = currentItem?.publicKey?.let { Crypto.Hashing.sha256(it) }

          val hashView = ankoView({ HashView(it) }, theme = 0) {
            id = View.generateViewId()
            setHash(hash)
          }

          val hashTextView = textView {
            id = View.generateViewId()
            textSize = 16f
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            typeface = Typeface.MONOSPACE
            hash?.let {
              // pairs of characters separated by spaces, every second pair bold, 16 characters per line
              text = SpannableStringBuilder().apply {
                // The counter always equals index + 1, so for the input "abcdefgh" the output is
                // "ab cd ef gh" with "cd" and "gh" bold, and a newline replaces the space after
                // every eighth pair.
                var counter = 0
                it.forEachIndexed { index, char ->
                  append(char)
                  counter += 1

                  if (counter % 2 == 0){
                    if (counter % 4 == 0){
                      // The separator is only appended after this span is set, so length - 2 to
                      // length covers exactly the pair just completed.
                      setSpan(StyleSpan(Typeface.BOLD), this.length - 2, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    // With an odd-length hash the last character completes no pair, so no trailing
                    // separator can appear in that case either.
                    if (index != it.length - 1) { // do not append last space
                      append(if (counter % 16 == 0) "\n" else " ")
                    }
                  }
                }
              }
            }
          }.lparams(width = matchParent, height = wrapContent) {
            topMargin = dip(16)
            below(hashView)
          }

          // RelativeLayout rules such as below() refer to sibling ids, which is why every child
          // here gets a generated id first.
          val switchLayout = relativeLayout {
            id = View.generateViewId()

            textView {
              id = View.generateViewId()
              textSize = 16f
              textColor = UiComponents.colorBlack80
              textResource = R.string.fingerprint_matches
              typeface = UiComponents.mediumTypeface
            }.lparams {
              width = wrapContent
              height = wrapContent

              centerVertically()
              alignParentLeft()
            }

            switch {
              id = View.generateViewId()
              // The initial state is set before the listener is attached, so showing the sheet
              // does not trigger a write.
              isChecked = currentItem?.isVerified ?: false

              setOnCheckedChangeListener { _, isChecked ->
                try {
                  // If the item has no realm, nothing is written. An exception is only logged, and
                  // the switch keeps its new position even though the stored flag did not change.
                  this@DeviceItemUI.currentItem?.realm?.executeTransaction {
                    currentItem?.isVerified = isChecked
                    // Realm's copyToRealmOrUpdate inserts the object or updates the stored one,
                    // and it must run inside the transaction opened above.
                    currentItem?.let { currentItem -> it.copyToRealmOrUpdate(currentItem) }
                  }

                } catch (e: Exception) {
                  Log.d("verification", e.toString())
                }
              }

            }.lparams {
              width = wrapContent
              height = wrapContent

              centerVertically()
              alignParentRight()
            }

          }.lparams(width = matchParent, height = wrapContent) {
            topMargin = dip(16)
            below(hashTextView)
          }

          val hashTitle = textView {
            id = View.generateViewId()
            textResource = R.string.ghostly_fingerprint
            textSize = 14f
            textColor = UiComponents.colorBlack50
          }.lparams(width = matchParent, height = wrapContent) {
            topMargin = dip(16)
            // Each block is stacked under the one before it: hashView, then the text, then the
            // switch row, this title and the button.
            below(switchLayout)
          }

          textView {
            id = View.generateViewId()
            isClickable = true
            isFocusable = true

            textResource = R.string.my_fingerprint
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            textColor = UiComponents.colorAction
            verticalPadding = dip(16)

            typeface = UiComponents.mediumTypeface
            UiComponents.makeClickable(this, false)
            setOnClickListener {
              UiHandlers.openDeviceFingerprint(context)
            }
          }.lparams(width = matchParent, height = wrapContent){
            topMargin = dip(16)
            below(hashTitle)
          }
        }.lparams(width = matchParent, height = wrapContent)
      }
    }

    // Content must be set before show() so the sheet opens with the menu already in place.
    setContentView(menu.view)
    show()
  }

}
