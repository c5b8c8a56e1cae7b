/*
 * Shows a bottom sheet for one dialog, built in code with Anko rather than inflated from XML. The
 * dialog id travels through the fragment arguments: newInstance puts it there, and each row's
 * click handler reads it back and hands it to Message.clearDialog. The two rows differ only in
 * icon, label and the boolean passed to Message.clearDialog: false for the clear row and true for
 * the delete row. The icons, typeface and touch-feedback background are prepared once in
 * onCreateView and shared by both rows.
 */
package space.pelnerio.ghostly.view

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.UI

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Message

class DialogMenuFragment: BottomSheetDialogFragment() {

    companion object {
        const val TAG = "DIALOG_MENU_FRAGMENT"
        const val EXTRA_DIALOG_ID = "DialogId"

        /**
         * This is the only path that sets EXTRA_DIALOG_ID. An instance made with the plain
         * constructor has no arguments, so the !! in the click handlers would throw.
         */
        fun newInstance(dialogId: String): DialogMenuFragment{
            val args = Bundle().apply { putString(EXTRA_DIALOG_ID, dialogId) }
            return DialogMenuFragment().apply { arguments = args }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val outValue = TypedValue()
        // Resolves the theme's selectableItemBackground to a resource id in outValue.resourceId.
        // That id is later set as each row's background, so taps show the theme's press feedback.
        context!!.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
        val clearIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_clear, null)
        val deleteIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_delete, null)
        val iconColor = ResourcesCompat.getColor(resources, R.color.colorBlack90, null)
        // SRC_IN keeps each icon's shape but paints it entirely in iconColor, so both icons share
        // one tint whatever their own colors.
        clearIcon!!.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        deleteIcon!!.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

        return UI{
            verticalLayout {
                backgroundColorResource = R.color.colorWhite

                textView {
                    isClickable = true
                    isFocusable = true
                    textSize = 14f
                    gravity = Gravity.CENTER_VERTICAL
                    this.typeface = typeface
                    textColorResource = R.color.colorBlack
                    padding = dip(12)
                    compoundDrawablePadding = dip(12)
                    setCompoundDrawablesWithIntrinsicBounds(clearIcon, null, null, null)
                    setBackgroundResource(outValue.resourceId)
                    onClick { clearDialog() }
                    setText(R.string.clear_dialog)
                }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)

                // A divider between the rows. Its height is 1 raw pixel, not dip, so it stays one
                // pixel thick on any screen density.
                view {
                    backgroundColorResource = R.color.colorDelimiter
                }.layoutParams = LinearLayout.LayoutParams(matchParent, 1)

                textView {
                    isClickable = true
                    isFocusable = true
                    textSize = 14f
                    gravity = Gravity.CENTER_VERTICAL
                    this.typeface = typeface
                    textColorResource = R.color.colorBlack
                    padding = dip(12)
                    compoundDrawablePadding = dip(12)
                    setCompoundDrawablesWithIntrinsicBounds(deleteIcon, null, null, null)
                    setBackgroundResource(outValue.resourceId)
                    onClick { deleteContact() }
                    setText(R.string.delete_contact)
                }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            }
        }.view

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun clearDialog(){
        val dialogId = arguments!!.getString(EXTRA_DIALOG_ID)!!
        Message.clearDialog(dialogId, false)
        // The sheet closes only after the call to Message.clearDialog has returned.
        dismiss()
    }

    private fun deleteContact(){
        val dialogId = arguments!!.getString(EXTRA_DIALOG_ID)!!
        Message.clearDialog(dialogId, true)
        dismiss()
    }

}
