package space.pelnerio.ghostly.support

import androidx.recyclerview.widget.RecyclerView

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollection
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmModel
import io.realm.RealmResults

/**
 * A RecyclerView adapter over a live Realm collection. With autoUpdate it listens to the collection
 * while it is attached to a RecyclerView and tells the list which rows were inserted, removed or
 * (with updateOnModification) changed, so the list follows the store.
 */
abstract class RealmRecyclerViewAdapter<T : RealmModel, VH : RecyclerView.ViewHolder>(
    data: OrderedRealmCollection<T>?,
    private val autoUpdate: Boolean,
    private val updateOnModification: Boolean = true
) : RecyclerView.Adapter<VH>() {

    private var adapterData: OrderedRealmCollection<T>? = data

    private var attached = 0

    private val listener = OrderedRealmCollectionChangeListener<RealmResults<T>> { _, changeSet -> onChange(changeSet) }

    val data: OrderedRealmCollection<T>?
        @JvmName("data") get() = adapterData

    fun getData(): OrderedRealmCollection<T>? = adapterData

    override fun getItemCount(): Int = adapterData?.let { if (it.isValid) it.size else 0 } ?: 0

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (autoUpdate && attached++ == 0) addListener(adapterData)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (autoUpdate && --attached == 0) removeListener(adapterData)
    }

    /**
     * Shows another collection (or none) in place of the current one.
     */
    fun updateData(data: OrderedRealmCollection<T>?) {
        if (autoUpdate && attached > 0) {
            removeListener(adapterData)
            addListener(data)
        }
        adapterData = data
        notifyDataSetChanged()
    }

    private fun onChange(changeSet: OrderedCollectionChangeSet?) {
        if (changeSet == null || changeSet.state == OrderedCollectionChangeSet.State.INITIAL) {
            notifyDataSetChanged()
            return
        }
        // Removals go from the end, so the earlier ranges keep their positions
        changeSet.deletionRanges.reversed().forEach { notifyItemRangeRemoved(it.startIndex, it.length) }
        changeSet.insertionRanges.forEach { notifyItemRangeInserted(it.startIndex, it.length) }
        if (updateOnModification) {
            changeSet.changeRanges.forEach { notifyItemRangeChanged(it.startIndex, it.length) }
        }
    }

    private fun addListener(data: OrderedRealmCollection<T>?) {
        if (data is RealmResults<T> && data.isValid) data.addChangeListener(listener)
    }

    private fun removeListener(data: OrderedRealmCollection<T>?) {
        if (data is RealmResults<T>) data.removeChangeListener(listener)
    }
}
