/*
 * Shows the locally stored feed articles, newest first, in a pull-to-refresh list, and gives the
 * action bar a settings icon whose bottom sheet leads to channel creation or subscriptions.
 * onCreateView queries Realm for articles flagged isFeedArticle and hands the live results to
 * ArticlesAdapter. It also fills the lateinit view fields, so it must run before onViewCreated.
 * onViewCreated then adds a change listener that switches between the empty message and the list.
 * A swipe calls ChannelApi.updateFeed, whose callback only stops the spinner and reports failure,
 * so the list changes only through the Realm results; onDestroy detaches the listener and closes
 * the Realm instance.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import space.pelnerio.api.ChannelApi
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.adapters.ArticlesAdapter
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.ui.UiComponents

class FeedFragment : BaseFragment()
{
    companion object
    {
        const val TAG = "FEED"
    }

    /**
     * Opened when the fragment is constructed and closed only in onDestroy, so the live results
     * from onCreateView stay readable for the fragment's whole life.
     */
    private val db = Realm.getDefaultInstance()
    private lateinit var content: RecyclerView
    private lateinit var noArticles: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Stays null until onCreateView runs the query; checkEmpty counts null as empty.
     */
    private var articles: RealmResults<Article>? = null

    private fun checkEmpty()
    {
        // Elvis binds tighter than ==, so this reads (size ?: 0) == 0: both null results and zero
        // rows show the message and hide the list.
        if (articles?.size ?: 0 == 0)
        {
            noArticles.visibility = View.VISIBLE
            content.visibility = View.GONE
        }
        else
        {
            noArticles.visibility = View.GONE
            content.visibility = View.VISIBLE
        }
    }

    private fun update()
    {
        // Set explicitly as well, so the spinner shows even if update is started by something
        // other than the swipe gesture.
        swipeRefresh.isRefreshing = true
        ChannelApi.updateFeed { success ->
            try
            {
                // Inside the try, so an exception from touching the views or making the toast in
                // the callback is logged rather than thrown.
                swipeRefresh.isRefreshing = false
                if (!success) {
                    // Read once into a local so the null check and the toast use the same
                    // activity.
                    val activity = parentActivity
                    if (activity != null) {
                        val toast = Toast.makeText(activity, R.string.error_pick, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
            catch (e: Exception)
            {
                Log.d("refreshing", e.toString())
            }
        }
    }

    override val tag: String? get() = TAG

    override fun isRootFragment(): Boolean = true

    /**
     * The title fills the width and the 56dp icon sits at its right edge, so in this FrameLayout
     * the icon overlaps the end of the title rather than taking its own slot.
     */
    override fun onCreateActionBar(context: Context): View {
        return context.UI {
            frameLayout {
                themedTextView(R.style.HeadTitle) {
                    id = View.generateViewId()
                    textResource = R.string.feed
                    layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }

                imageView {
                    id = View.generateViewId()
                    imageResource = R.drawable.ic_settings_black_24dp
                    UiComponents.makeIcon(this, UiComponents.colorBlack80)
                    UiComponents.makeClickable(this, true)

                    onClick {
                        // Each tap builds a new dialog and sheet, so no sheet state survives
                        // between openings.
                        val dialog = BottomSheetDialog(context)
                        // One filter shared by both row icons; SRC_IN recolours the drawable's
                        // opaque pixels while keeping its shape.
                        val filter = PorterDuffColorFilter(UiComponents.colorBlack90, PorterDuff.Mode.SRC_IN)
                        val sheetView = context.UI {
                            verticalLayout {
                                backgroundColorResource = R.color.colorWhite

                                textView(R.string.create_channel) {
                                    isClickable = true
                                    isFocusable = true
                                    textSize = 14f
                                    gravity = Gravity.CENTER_VERTICAL
                                    typeface = UiComponents.mediumTypeface
                                    textColorResource = R.color.colorBlack
                                    padding = dip(12)
                                    compoundDrawablePadding = dip(12)
                                    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_round_add_24px)
                                    drawable?.colorFilter = filter
                                    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                                    UiComponents.makeClickable(this, false)

                                    layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                                    onClick {
                                        // Navigation starts before the sheet is dismissed.
                                        openFragment(ChannelCreateFragment())
                                        dialog.dismiss()
                                    }
                                }

                                view {
                                    backgroundColorResource = R.color.colorDelimiter
                                    // The height is 1 raw pixel, not 1dp, so the divider stays
                                    // hairline thin on every density.
                                    layoutParams = LinearLayout.LayoutParams(matchParent, 1)
                                }

                                textView(R.string.subscriptions) {
                                    isClickable = true
                                    isFocusable = true
                                    textSize = 14f
                                    gravity = Gravity.CENTER_VERTICAL
                                    typeface = UiComponents.mediumTypeface
                                    textColorResource = R.color.colorBlack
                                    padding = dip(12)
                                    compoundDrawablePadding = dip(12)
                                    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_black_24dp)
                                    drawable?.colorFilter = filter
                                    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                                    UiComponents.makeClickable(this, false)

                                    layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                                    onClick {
                                        openFragment(SubscriptionsFragment())
                                        dialog.dismiss()
                                    }
                                }

                            }

                        }.view

                        dialog.setContentView(sheetView)
                        dialog.show()
                    }

                    padding = dip(16)

                    layoutParams = FrameLayout.LayoutParams(dip(56), dip(56)).apply {
                        gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                    }
                }
            }
        }.view
    }

    override fun onCreateView(context: Context): View {
        // Live RealmResults: rows added or changed later appear here without a new query, in
        // descending date order.
        val articles = db.where(Article::class.java).sort("date", Sort.DESCENDING).equalTo("isFeedArticle", true).findAll()
        this.articles = articles

        return context.UI {
            relativeLayout {
                // Starts hidden; checkEmpty in onViewCreated sets the real visibility.
                noArticles = textView {
                    id = View.generateViewId()
                    textResource = R.string.nothing_to_show
                    textColorResource = R.color.colorBlack50
                    textSize = 16f
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    visibility = View.GONE
                    // The 56dp top padding moves the centred text down from the exact middle.
                    setPadding(0, dip(56), 0, 0)

                    layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                }

                swipeRefresh = swipeRefreshLayout {
                    id = View.generateViewId()
                    setOnRefreshListener { update() }

                    content = recyclerView {
                        id = View.generateViewId()
                        val manager = LinearLayoutManager(context)
                        layoutManager = manager
                        // With clipToPadding off, the 24dp top gap is kept only above the first
                        // item, and rows scroll up through it instead of being cut off.
                        clipToPadding = false
                        topPadding = dip(24)
                        itemAnimator = null

                        adapter = ArticlesAdapter(articles, object : ArticleItemCallback {
                            override fun onOpenChannel(id: Int) {
                                // Taps that arrive while the fragment has no activity are ignored
                                // instead of opening a fragment.
                                if (parentActivity != null) {
                                    openFragment(ChannelFragment(Bundle().apply { putInt("id", id) }))
                                }
                            }

                            override fun onOpenArticle(link: String) {
                                if (parentActivity != null) {
                                    openFragment(ArticleFragment(Bundle().apply { putString("link", link) }))
                                }
                            }

                            override fun onOpenProfile(login: String) {

                            }
                        })

                        adapter?.apply {
                            // Keep the list pinned to the top when new articles arrive there
                            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver()
                            {
                                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                                    super.onItemRangeInserted(positionStart, itemCount)

                                    // Example: if the first row is on screen and 3 articles are
                                    // inserted at 0, the list scrolls to 0 so they show. If the
                                    // user is at row 10, no jump happens. Inserts lower in the
                                    // list never scroll.
                                    if (manager.findFirstVisibleItemPosition() == 0 && positionStart == 0)
                                        scrollToPosition(positionStart)
                                }

                            })
                        }
                    }

                    layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                }

                // The text view was added before the swipe layout, so it would draw beneath it;
                // this moves it on top.
                noArticles.bringToFront()
            }
        }.view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed before the Realm closes, so none fire on results whose Realm is
        // gone.
        articles?.removeAllChangeListeners()
        db.close()
    }

    override fun onViewCreated() {
        super.onViewCreated()

        // Registered here rather than in onCreateView, because checkEmpty needs noArticles and
        // content already assigned; the direct call sets the first state before any change
        // arrives.
        articles?.addChangeListener { _, _ -> checkEmpty() }
        checkEmpty()
    }


}
