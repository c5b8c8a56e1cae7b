/*
 * Shows a chat thread from live Realm messages as MessagePlainView rows. Each bind looks up the
 * author's Profile once per login and caches it, and passes the previous and next messages so the
 * view can adjust to its neighbours. A caller can find a message's row by id and time, and mark an
 * id with highlight; the next bind of that message plays a brief tint and clears the mark.
 */
package space.pelnerio.ghostly.adapters

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.realm.RealmResults
import org.jetbrains.anko.backgroundColor
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.support.RealmRecyclerViewAdapter
import space.pelnerio.ghostly.view.MessagePlainView

class BubbleMessagesAdapter(messages: RealmResults<Message>, private val messageCallback: MessageCallback? = null) : RealmRecyclerViewAdapter<Message, BubbleMessagesAdapter.ViewHolder>(messages, true, true) {
    /**
     * Cache of profiles keyed by login; an author with no stored Profile is queried again on each
     * bind.
     */
    private var members = hashMapOf<String?, Profile>()
    private var needHighlight: String? = null

    private fun getMessages() = data as RealmResults<Message>

    /**
     * Assumes messages sorted by ascending time. The comparator never gives 0, so the search
     * ends at the first message not earlier than timestamp; those sharing that second are then
     * checked by id. Returns null when not found or when the results are invalid.
     */
    fun findMessagePosition(id: String, timestamp: Int): Int? {
        try {
            if (getMessages().isValid) {
                // Example: times 5, 7, 7, 9 and timestamp 7 make the search return -2, so first is
                // 1 and indices 1 and 2 are checked by id.
                val first = -getMessages().binarySearch {
                    when {
                        it.time >= timestamp -> 1
                        else -> -1
                    }
                } - 1
                // -1 marks no match, which the range test below turns into null.
                val index = (first until getMessages().size).takeWhile { getMessages()[it].time == timestamp }.firstOrNull { getMessages()[it].id == id } ?: -1
                if (index >= 0 && index <= getMessages().size - 1) {
                    return index
                }
            }
        } catch (e: Exception) {
            Log.d("findMessagePosition", e.toString())
        }

        return null
    }

    /**
     * An invalid result set, as after its realm closes, counts as empty so the list shows nothing.
     */
    override fun getItemCount() = if (getMessages().isValid) getMessages().size else 0

    fun highlight(id: String) {
        needHighlight = id
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            if (getMessages()[position] == null)
                return

            if (members[getMessages()[position]?.author] == null)
                getMessages().realm?.where(Profile::class.java)?.equalTo("login", getMessages()[position]?.author)
                    ?.findFirst()?.let { members[it.login] = it }

            // Neighbours are null at the list ends: position 0 gets no previous message and the
            // last row no next one.
            holder.bind(
                members[getMessages()[position]?.author],
                getMessages()[position],
                if (position > 0) getMessages()[position - 1] else null,
                if (position < getMessages().size - 1) getMessages()[position + 1] else null
            )

            // The mark is cleared after one use, so a later rebind of the same row does not flash
            // again.
            if (getMessages()[position]!!.id == needHighlight) {
                holder.highlight()
                needHighlight = null
            }
        } catch (e: Exception) {
            Log.e("Bind message", e.toString())
            Log.d("Bind message", Log.getStackTraceString(e))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            MessagePlainView(
                parent.context,
                messageCallback
            )
        )
    }

    class ViewHolder(private val view: MessagePlainView): RecyclerView.ViewHolder(view) {
        private var animator: ValueAnimator? = null

        fun bind(author: Profile?, message: Message?, prevMessage: Message?, nextMessage: Message?) {
            // A recycled holder may still run another row's tint, so it is stopped and the
            // background reset.
            animator?.cancel()
            animator = null
            view.backgroundColor = Color.TRANSPARENT

            view.setMessage(author, message, prevMessage, nextMessage)
        }

        fun highlight() {
            animator?.cancel()
            // Alpha goes from 255 * 0.1 = 25 down to 0 over 2.5 seconds, fading the blue tint.
            animator = ObjectAnimator.ofFloat(0.1f, 0f)
            animator?.duration = 2500
            animator?.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                if (value == 1f) {
                    view.backgroundColor = Color.argb(102, 45, 156, 219)
                } else if (value <= 0.4f) {
                    view.backgroundColor = Color.argb((255 * value).toInt(), 45, 156, 219)
                }
            }
            animator?.start()

        }
    }
}
