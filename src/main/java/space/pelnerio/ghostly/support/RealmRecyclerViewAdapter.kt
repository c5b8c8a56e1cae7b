package space.pelnerio.ghostly.support

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import io.realm.OrderedRealmCollection
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObject
import io.realm.RealmResults

/**
 * A RecyclerView adapter over a live Realm result. With autoUpdate it listens to the result while
 * it is attached to a RecyclerView, and after each commit tells the list which rows were inserted,
 * removed or moved, and (with updateOnModification) that the remaining rows changed, so the list
 * follows the store.
 */
abstract class RealmRecyclerViewAdapter<T : RealmObject, VH : RecyclerView.ViewHolder>(
    data: OrderedRealmCollection<T>?,
    private val autoUpdate: Boolean,
    private val updateOnModification: Boolean = true
) : RecyclerView.Adapter<VH>() {

    private var adapterData: OrderedRealmCollection<T>? = data

    /**
     * The rows as the list last showed them. A stored row is always the same object, so the rows
     * of two snapshots compare by identity.
     */
    private var shown: List<T> = emptyList()

    private var attached = 0

    private val listener = OrderedRealmCollectionChangeListener<RealmResults<T>> { _, _ -> onChange() }

    val data: OrderedRealmCollection<T>?
        @JvmName("data") get() = adapterData

    fun getData(): OrderedRealmCollection<T>? = adapterData

    override fun getItemCount(): Int = adapterData?.let { if (it.isValid) it.size else 0 } ?: 0

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (autoUpdate && attached++ == 0) listen(adapterData)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (autoUpdate && --attached == 0) stopListening(adapterData)
    }

    /**
     * Shows another result (or none) in place of the current one.
     */
    fun updateData(data: OrderedRealmCollection<T>?) {
        if (autoUpdate && attached > 0) {
            stopListening(adapterData)
            listen(data)
        }
        adapterData = data
        shown = snapshot(data)
        notifyDataSetChanged()
    }

    private fun snapshot(data: OrderedRealmCollection<T>?): List<T> =
        data?.let { if (it.isValid) it.toList() else null } ?: emptyList()

    private fun onChange() {
        val old = shown
        val new = snapshot(adapterData)
        shown = new
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] === new[newPosition]
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = !updateOnModification
        }).dispatchUpdatesTo(this)
    }

    private fun listen(data: OrderedRealmCollection<T>?) {
        shown = snapshot(data)
        if (data is RealmResults<T> && data.isValid) data.addChangeListener(listener)
    }

    private fun stopListening(data: OrderedRealmCollection<T>?) {
        if (data is RealmResults<T>) data.removeChangeListener(listener)
    }
}
