/*
 * Shows Realm Dialog records as rows with a photo, title and check badge, and tracks which dialog
 * ids the user has picked. Each row's ChatMemberUi holds the id bound to it. The click listener,
 * set once in onCreateViewHolder, reads that id to add it to or remove it from selectedMembers,
 * and bind redraws the badge from the same list so recycled rows stay consistent.
 */
package space.pelnerio.ghostly.adapters

import android.view.View
import android.view.ViewGroup
import io.realm.RealmResults
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.AnkoContext
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.support.Photos
import space.pelnerio.ghostly.support.RealmRecyclerViewAdapter

class ChatInviteAdapter(items: RealmResults<Dialog>)
    : RealmRecyclerViewAdapter<Dialog, ChatInviteAdapter.ChatInviteViewHolder>(items, true) {

    private var items = items
    val selectedMembers = ArrayList<String>()

    /**
     * Cap on selectedMembers: a tap that would add a 33rd id is ignored, while removing an id
     * still works.
     */
    private val limit = 32

    class ChatInviteViewHolder(private val item: ChatMemberUi, private val view: View)
        : RecyclerView.ViewHolder(view) {
        fun bind(dialog: Dialog, selected: Boolean) {
            // Stored so the per-view click listener acts on whichever dialog this recycled row now
            // shows.
            item.login = dialog.id
            item.titleView.text = dialog.data?.dialogTitle
            Photos.loader(item.photoView, dialog.data?.photo)
            // Scale is set directly rather than animated, so a reused row shows its current state
            // at once.
            if (selected) {
                item.selectView.scaleX = 1f
                item.selectView.scaleY = 1f
            } else {
                item.selectView.scaleX = 0f
                item.selectView.scaleY = 0f
            }
        }
    }

    override fun onBindViewHolder(holder: ChatInviteViewHolder, position: Int) {
        items[position]?.let { holder.bind(it, selectedMembers.contains(it.id)) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatInviteViewHolder {
        val memberUi = ChatMemberUi()
        val view = memberUi.createView(AnkoContext.create(parent.context, parent))
        view.setOnClickListener {
            val id = memberUi.login
            id?.let {
                if (selectedMembers.contains(id)) {
                    memberUi.selectView.animate()
                            .setDuration(100)
                            .scaleX(0f)
                            .scaleY(0f)
                            .start()
                    selectedMembers.remove(id)
                }
                else if (selectedMembers.size < limit) {
                    memberUi.selectView.animate()
                            .setDuration(100)
                            .scaleX(1f)
                            .scaleY(1f)
                            .start()
                    selectedMembers.add(id)
                }
            }
        }
        return ChatInviteViewHolder(memberUi, view)
    }
}
