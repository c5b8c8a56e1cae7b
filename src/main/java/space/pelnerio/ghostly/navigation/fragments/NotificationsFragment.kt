/*
 * Shows the user's notifications in a pull-to-refresh list, with a label when there are none.
 * update starts the spinner and asks NotificationsApi for data, passing this fragment as the
 * ResolveCallback. The answer arrives in onTargetResolved, which rebuilds the rows, stops the
 * spinner and sets the label. The first load runs from onViewCreated and later loads come from the
 * swipe gesture, while tapping a row opens an ArticleFragment for its link.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.jetbrains.anko.UI
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.swipeRefreshLayout

import space.pelnerio.api.NotificationData
import space.pelnerio.api.NotificationsApi
import space.pelnerio.api.ResolveCallback
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.items.BaseItem
import space.pelnerio.ghostly.items.BaseItemAdapter
import space.pelnerio.ghostly.items.BaseItemData
import space.pelnerio.ghostly.items.NotificationCallback
import space.pelnerio.ghostly.navigation.BaseFragment

class NotificationsFragment : BaseFragment(), ResolveCallback {

    companion object {
        const val TAG = "NOTIFICATIONS"
    }

    private lateinit var content: RecyclerView
    private lateinit var noNotification: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Keeps the last received notifications between refreshes and is replaced only when a response
     * carries a list, so a failed refresh leaves the old rows.
     */
    private var notifications: ArrayList<NotificationData> = ArrayList()

    /**
     * Needs onCreateView to have run, since swipeRefresh is lateinit; the spinner started here
     * stops only in onTargetResolved.
     */
    private fun update() {
        swipeRefresh.isRefreshing = true
        NotificationsApi.getNotifications(this)
    }

    override val tag: String? get() = TAG

    override fun isRootFragment() = true

    override fun onCreateActionBar(context: Context): View = context.UI {
        themedTextView(R.style.HeadTitle) {
            id = View.generateViewId()
            textResource = R.string.notifications
            gravity = Gravity.CENTER_VERTICAL
        }
    }.view

    override fun onCreateView(context: Context): View = context.UI {
        relativeLayout {
            textView {
                id = View.generateViewId()
                textResource = R.string.no_notifications
                textColorResource = R.color.colorBlack50
                textSize = 16f
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                visibility = View.GONE
                setPadding(0, dip(56), 0, 0)
            }.lparams(wrapContent, wrapContent) { centerInParent() }
            .also { noNotification = it }

            swipeRefreshLayout {
                id = View.generateViewId()
                setOnRefreshListener {
                    update()
                }
                recyclerView {
                    id = View.generateViewId()
                    layoutManager = LinearLayoutManager(context)
                    clipToPadding = false
                    // Starts empty so the list exists before the first response; later responses
                    // fill this same adapter through updateData.
                    adapter = BaseItemAdapter(ArrayList(), object : NotificationCallback {
                        override fun onOpenArticle(link: String) {
                            // Navigation is skipped while parentActivity is null; the link is
                            // passed under the key "link".
                            if (parentActivity != null) {
                                val bundle = Bundle()
                                bundle.putString("link", link)
                                openFragment(ArticleFragment(bundle))
                            }
                        }
                    })
                }.also { content = it }
            }.lparams(matchParent, matchParent)
            .also {
                swipeRefresh = it
                // The label was added before the swipe layout, so it would sit beneath it; raising
                // it keeps it visible over an empty list.
                noNotification.bringToFront()
            }
        }
    }.view

    override fun onTargetResolved(resolved: Boolean, data: Any?) {
        if (resolved) {
            // A success whose data is null or not a list changes no rows, but the spinner is still
            // stopped below.
            if (data != null && data is ArrayList<*>) {
                notifications.clear()
                // Elements that are not NotificationData are dropped: a list of three items
                // holding two notifications gives two rows.
                data.forEach { if (it is NotificationData) notifications.add(it) }
                val list = ArrayList<BaseItemData>()
                notifications.forEach { list.add(BaseItemData(BaseItem.NOTIFICATION_ITEM, it)) }
                // Reuses the adapter made in onCreateView when present, so its
                // NotificationCallback stays in place.
                if (content.adapter == null) {
                    content.adapter = BaseItemAdapter(list)
                } else {
                    (content.adapter as BaseItemAdapter).updateData(list)
                }
            }
        } else {
            // On failure only a toast appears, and only when a parent activity exists; earlier
            // rows remain.
            parentActivity?.apply { Toast.makeText(this, R.string.error_pick, Toast.LENGTH_SHORT).show() }
        }
        swipeRefresh.isRefreshing = false
        // Visibility follows the stored list, not this response alone: an empty result, or a
        // failure with no earlier rows, shows the label.
        if (notifications.size == 0) noNotification.visibility = View.VISIBLE
        else noNotification.visibility = View.GONE
    }

    override fun onViewCreated() {
        super.onViewCreated()
        update()
    }

}
