/*
 * Wraps the row's BaseItem so that bind is passed on to it.
 */
package space.pelnerio.ghostly.items

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class BaseItemHolder(private val item: BaseItem, view: View): RecyclerView.ViewHolder(view){
    fun bind(obj: Any){
        item.bind(obj)
    }
}
