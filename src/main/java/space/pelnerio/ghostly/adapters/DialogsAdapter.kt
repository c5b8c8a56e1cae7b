/*
 * Shows dialogs as DialogView rows and forwards gestures to a listener: a tap opens the dialog by
 * its id, and a long press opens its menu.
 */
package space.pelnerio.ghostly.adapters

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.support.RealmRecyclerViewAdapter
import space.pelnerio.ghostly.view.DialogView

class DialogsAdapter(private var items: RealmResults<Dialog>, private val listener: DialogsAdapterListener): RealmRecyclerViewAdapter<Dialog, DialogsAdapter.ViewHolder>(items, true) {
    interface DialogsAdapterListener {
        fun openDialog (dialog: String)
        fun openDialogMenu (dialog: Dialog)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Throws if no Dialog is found at this position.
        holder.bind(items[position]!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val dialogView = DialogView(parent.context)

        // Set once per view, this reads dialogId at click time, so it follows whichever dialog is
        // currently bound; a view with no id ignores taps.
        dialogView.setOnClickListener {
            dialogView.dialogId?.let { dialogId -> listener.openDialog(dialogId) }
        }

        return ViewHolder(dialogView, listener)
    }

    class ViewHolder(private val view: DialogView, private val listener: DialogsAdapterListener): RecyclerView.ViewHolder(view) {
        fun bind(dialog: Dialog) {
            view.updateDialog(dialog)

            // Replaced on every bind so the long press refers to the dialog now shown, not one
            // bound earlier to this recycled view.
            view.setOnLongClickListener {
                listener.openDialogMenu(dialog)
                true
            }
        }
    }
}
