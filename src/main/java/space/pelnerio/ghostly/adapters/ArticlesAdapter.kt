/*
 * Shows a live Realm list of articles, every row built by ArticleItem and bound through the shared
 * BaseItemHolder, with open requests forwarded to the optional callback.
 */
package space.pelnerio.ghostly.adapters

import android.view.ViewGroup
import io.realm.RealmObject
import io.realm.RealmResults
import space.pelnerio.ghostly.items.ArticleItem
import space.pelnerio.ghostly.items.BaseItemHolder
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.support.RealmRecyclerViewAdapter

class ArticlesAdapter(val articles: RealmResults<Article>, private val callback: ArticleItemCallback? = null) : RealmRecyclerViewAdapter<Article, BaseItemHolder>(articles, true, true) {
    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        // Deleted Realm objects and null slots are left unbound, since reading fields of an
        // invalid object throws.
        if((articles[position] is RealmObject && !(articles[position] as RealmObject).isValid) || articles[position] == null){
            return
        }
        holder.bind(articles[position]!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        return ArticleItem(callback).createViewHolder(parent)
    }
}
