/*
 * Compares two BaseItemData lists for DiffUtil. Rows count as the same item when their types
 * match, and as unchanged when their data are equal.
 */
package space.pelnerio.ghostly.items

import androidx.recyclerview.widget.DiffUtil

class BaseItemDiffCallback(var oldList: ArrayList<BaseItemData>,
                           var newList: ArrayList<BaseItemData>): DiffUtil.Callback() {


    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].data == newList[newItemPosition].data
    }

    /**
     * Two rows of one type always match, so two swapped articles look like changed content, not a
     * move.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].type == newList[newItemPosition].type
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }
}
