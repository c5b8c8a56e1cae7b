/*
 * Shows chat messages and can locate and briefly highlight one. findMessagePosition maps an id and
 * timestamp to a row, highlight marks an id for the next bind of that row, and binding resolves
 * each author's Profile through a login-keyed cache. Errors are logged rather than thrown.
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

class MessagesAdapter(messages: RealmResults<Message>,
                      private val messageCallback: MessageCallback? = null):
    RealmRecyclerViewAdapter<Message, MessagesAdapter.ViewHolder>(messages, true, true) {
    private var needHighlight: String? = null
    /**
     * Re-read from getData() on every access instead of being held, then cast to RealmResults.
     */
    private val messages: RealmResults<Message>
        get(){
            return getData() as RealmResults<Message>
        }
    /**
     * Profiles are keyed by login, and only found profiles are stored, so an unknown author is
     * queried again on each bind.
     */
    private var members = hashMapOf<String, Profile>()

    fun findMessagePosition(id: String, timestamp: Int): Int? {
        try {
            if (messages.isValid) {
                // Assumes ascending time order. The comparator never gives 0, so the search ends
                // at the first message not earlier than timestamp; those sharing that second are
                // then checked by id.
                val first = -messages.binarySearch { message ->
                    when {
                        message.time >= timestamp -> 1
                        else -> -1
                    }
                } - 1
                // Example: times 5, 7, 7, 9 and timestamp 7 make binarySearch return -2, so first
                // = 1 and rows 1 and 2 are compared by id; with no match the result is -1.
                val index = (first until messages.size).takeWhile { messages[it].time == timestamp }.firstOrNull { messages[it].id == id } ?: -1
                // A miss gives -1, reported as null.
                return if (index >= 0 && index <= messages.size - 1) {
                    index
                } else {
                    null
                }
            }

        } catch (ex: Exception) {
            // Any exception is logged at debug level, and the method falls through to return null.
            Log.d("findMessagePosition", ex.toString())
        }
        return null

    }

    /**
     * An invalid result set, for example after its Realm is closed, shows as an empty list.
     */
    override fun getItemCount() = if (messages.isValid) { messages.size } else { 0 }

    fun highlight(id: String) {
        // Only stored here; the row with this id flashes on its next bind, and only once, because
        // bind clears the value.
        needHighlight = id
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val message = messages.get(position)
            if (message != null) {
                var author = members[messages.get(position)?.author]
                if (author == null) {
                    author = messages.realm.where(Profile::class.java).equalTo("login", messages.get(position)?.author).findFirst()
                    if (author != null) {
                        members[author.login] = author
                    }
                }


                // The previous message goes to the view as prevMessage; nextMessage is always
                // passed as null.
                holder.bind(author, message, if (position > 0) messages.get(position - 1) else null)

                if (message.id == needHighlight) {
                    holder.highlight()
                    needHighlight = null
                }
            }
        } catch (err: Exception) {
            Log.e("Bind message", err.toString())
            Log.d("Bind message", Log.getStackTraceString(err))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(MessagePlainView(parent.context, messageCallback))
    }

    class ViewHolder(private val view: MessagePlainView): RecyclerView.ViewHolder(view) {
        private var animator: ValueAnimator? = null

        fun bind(author: Profile?, message: Message?, prevMessage: Message?) {
            // Cancelling any running highlight and clearing the background keeps a recycled holder
            // from showing another row's flash.
            animator?.cancel()
            animator = null
            view.backgroundColor = Color.TRANSPARENT
            view.setMessage(author, message, prevMessage, null)
        }

        fun highlight() {
            animator?.cancel()
            // Animates from 0.1 to 0 over 2.5 seconds, and each value at or below 0.4 becomes the
            // alpha of a blue background, so the highlight starts at alpha 25 and fades to
            // transparent.
            animator = ObjectAnimator.ofFloat(0.1f, 0f)

            animator?.let {
                it.duration = 2500
                it.addUpdateListener { animation ->
                    val value = animation.animatedValue as Float

                    when {
                        value == 1f -> {
                            view.backgroundColor = Color.argb((0.4f * 255).toInt(), 45, 156, 219)
                        }
                        value <= 0.4f -> {
                            view.backgroundColor = Color.argb((value * 255).toInt(), 45, 156, 219)
                        }
                    }
                }

                it.start()
            }
        }
    }
}
