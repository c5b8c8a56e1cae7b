/*
 * Shows the user's subscribed channels as a list, or a "nothing to show" message when there are
 * none. In onViewCreated a live Realm query for channels flagged as subscribed is opened, and its
 * change listener calls update whenever those results change. update rebuilds the item list each
 * time and either creates the adapter or hands the list to the existing one. A subscription
 * refresh is requested only after the fragment's transition animation ends. The Realm instance
 * lives as long as the fragment and is closed in onDestroy, after its listeners are removed.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

import java.util.ArrayList

import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent

import space.pelnerio.api.CommonApi
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.items.BaseItem
import space.pelnerio.ghostly.items.BaseItemAdapter
import space.pelnerio.ghostly.items.BaseItemData
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.navigation.BaseFragment

class SubscriptionsFragment : BaseFragment() {

    /**
     * Opened when the fragment is constructed and owned by it; every query here runs on this
     * instance.
     */
    private val db: Realm = Realm.getDefaultInstance()
    private var channels: RealmResults<Channel>? = null

    /**
     * Assigned in onCreateView; update reads both views, so it must not run before that.
     */
    private lateinit var contentView: RecyclerView
    private lateinit var noContentView: TextView

    override fun onCreateActionBar(context: Context): View = context.UI {
        themedTextView(R.style.HeadTitle) {
            textResource = R.string.subscriptions
            id = View.generateViewId()
            gravity = Gravity.CENTER_VERTICAL
        }
    }.view

    override fun onCreateView(context: Context): View = context.UI {
        frameLayout {
            noContentView = textView {
                id = View.generateViewId()
                textResource = R.string.nothing_to_show
                textColorResource = R.color.colorBlack50
                textSize = 16f
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                visibility = View.GONE
                setPadding(0, dip(56), 0, 0)
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER
            }

            contentView = recyclerView {
                id = View.generateViewId()
                layoutManager = LinearLayoutManager(context)
                // With no item animator, replacing the data in update redraws the rows without
                // item animations.
                itemAnimator = null
            }.lparams(matchParent, matchParent)

        }
    }.view

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are dropped before closing, because these results belong to the Realm being
        // closed.
        channels?.removeAllChangeListeners()
        db.close()
    }

    override fun onFragmentAnimationEnd() {
        super.onFragmentAnimationEnd()
        // Refreshes subscriptions only once the transition has finished.
        CommonApi.updateSubscriptions()
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // A live result set: Realm updates it in place and fires the listener registered below.
        channels = db.where(Channel::class.java).equalTo("subscription", true).findAll()
        channels?.addChangeListener { _, _ -> update() }
        update()
    }

    private fun update() {
        channels?.also { result ->
            if (result.isEmpty() || !result.isValid) {
                noContentView.visibility = View.VISIBLE
                contentView.visibility = View.GONE
                // Returning early leaves the adapter untouched, so it keeps the previous list
                // while the list view is hidden.
                return
            } else {
                noContentView.visibility = View.GONE
                contentView.visibility = View.VISIBLE
            }

            // A new list is built on every call, with one CHANNEL_ITEM entry per subscribed
            // channel, in result order.
            val list = ArrayList<BaseItemData>()
            result.forEach { channel ->
                list.add(BaseItemData(BaseItem.CHANNEL_ITEM, channel))
            }

            // The adapter is created on the first non-empty update, and later updates pass it the
            // new list.
            if (contentView.adapter == null) {
                contentView.adapter = BaseItemAdapter(list, object : ArticleItemCallback {
                    // Only channel items are listed, so the profile and article callbacks do
                    // nothing.
                    override fun onOpenProfile(login: String) {}
                    override fun onOpenArticle(link: String) {}
                    override fun onOpenChannel(id: Int) {
                        // Navigation happens only while attached to an activity, and the channel
                        // id is passed under the key "id".
                        parentActivity?.also {
                            val b = Bundle()
                            b.putInt("id", id)
                            openFragment(ChannelFragment(b))
                        }
                    }
                })
            }
            else {
                (contentView.adapter as BaseItemAdapter).updateData(list)
            }
        }
    }
}
