/*
 * Builds a search screen whose action bar holds a text field and whose content area switches
 * between a discover feed and search results. Each edit flips which list is visible at once and,
 * after a 200 ms pause, runs a server search whose returned ids are resolved against the local
 * Realm into header and item rows. The discover feed loads when the view is created and on each
 * reopen, throttled by a timestamp from Connection.date(). Both lists read from one Realm instance
 * that onDestroy closes, and the view fields must be set by onCreateActionBar and onCreateView
 * before any listener or server callback touches them.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm

import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

import space.pelnerio.api.ChannelApi
import space.pelnerio.api.CommonApi
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.items.BaseItem
import space.pelnerio.ghostly.items.BaseItemAdapter
import space.pelnerio.ghostly.items.BaseItemData
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.ui.UiComponents

/**
 * Search fragment
 */
class SearchFragment : BaseFragment() {

    /**
     * Content search results recycler view
     */
    private lateinit var searchContentView: RecyclerView

    /**
     * Edit text input for search
     */
    private lateinit var searchEditTextView: EditText

    /**
     * Content discover recycler view
     */
    private lateinit var discoverContentView: RecyclerView

    /**
     * Content discover progress bar loading
     */
    private lateinit var discoverProgressBarView: ProgressBar

    /**
     * Discover frame view
     */
    private lateinit var discoverFrameView: FrameLayout

    /**
     * Realm instance
     */
    private val db = Realm.getDefaultInstance()

    /**
     * Text change listener, search is delayed until typing pauses
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last posted search so the next edit can cancel it; it starts as a no-op so the
     * first removeCallbacks has something to remove.
     */
    var runnable: Runnable = Runnable {}
    val textChange = object : TextWatcher {
        override fun afterTextChanged(text: Editable?) {
            // Cancelling the pending search first means only text that stays unchanged for 200 ms
            // is searched; typing "abc" quickly posts three runnables, but only the last one runs.
            handler.removeCallbacks(runnable)
            // The Editable is read when the runnable runs, not when it is posted, so the query is
            // the field's text at that moment.
            runnable = Runnable {
                search(text.toString())
            }
            handler.postDelayed(runnable, 200)
        }
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
        // Visibility changes on every edit without waiting for the delay, so clearing the field
        // brings the discover frame back at once even though no search runs for empty text.
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            if ((text?.length ?: 0) > 0) {
                discoverFrameView.visibility = View.GONE
                searchContentView.visibility = View.VISIBLE
            } else {
                discoverFrameView.visibility = View.VISIBLE
                searchContentView.visibility = View.GONE
            }
        }
    }

    /**
     * Queries shorter than three characters are ignored, so "ab" leaves whatever results were
     * shown before; longer queries hand back channel and profile ids that are then looked up
     * locally.
     */
    private fun search(query: String) {
        if (query.length <= 2) return
        CommonApi.search(query) { channelIds, profileIds ->

            val items = ArrayList<BaseItemData>()

            // Get profiles
            profileIds?.apply {
                // Only ids that already exist locally as Profile rows with a matching login become
                // items, and unknown ones are dropped; the header is added only when at least one
                // row matches, so an empty section shows no header.
                val res = db.where(Profile::class.java).`in`("login", this.toTypedArray()).findAll()
                if (res.size > 0) {
                    items.add(BaseItemData(BaseItem.HEADER_ITEM, R.string.profiles))
                    for (it in res) {
                        items.add(BaseItemData(BaseItem.PROFILE_ITEM, it))
                    }
                }
            }

            // Fill channels
            channelIds?.apply {

                // Channels are matched on their id field and listed after the profiles section.
                val res = db.where(Channel::class.java).`in`("id", this.toTypedArray()).findAll()
                if (res.size > 0) {

                    items.add(BaseItemData(BaseItem.HEADER_ITEM, R.string.channels))
                    for (it in res) {
                        items.add(BaseItemData(BaseItem.CHANNEL_ITEM, it))
                    }
                }
            }

            // Set data
            if (searchContentView.adapter == null) {
                // The adapter and its callback are built on the first result and then reused
                // through updateData; article opening does nothing here because search produces
                // only profile and channel rows.
                searchContentView.adapter =
                    BaseItemAdapter(items, object : ArticleItemCallback {
                        // When parentActivity is null nothing opens, and the ?: Unit keeps the
                        // expression body returning Unit.
                        override fun onOpenChannel(id: Int) = parentActivity?.let {
                            val args = Bundle()
                            args.putInt("id", id)
                            openFragment(ChannelFragment(args))
                        } ?: Unit
                        override fun onOpenArticle(link: String) {}
                        override fun onOpenProfile(login: String) = parentActivity?.let {
                            val args = Bundle()
                            args.putString("id", login)
                            // The profile login goes under the key "id" for
                            // DialogInformationFragment.
                            openFragment(DialogInformationFragment(args))
                        } ?: Unit
                    })
            } else {
                (searchContentView.adapter as BaseItemAdapter).updateData(items)
            }

            // Update
            discoverFrameView.visibility = View.GONE
            // Results are forced visible when they arrive, even if the field was cleared after the
            // request was sent.
            if (searchContentView.visibility != View.VISIBLE)
                searchContentView.visibility = View.VISIBLE
        }
    }

    /**
     * Force update on next open
     */
    private var lastUpdate = -1

    /**
     * Get data from server
     */
    private fun update() {

        // Skips the request unless at least 120 has passed on Connection.date() since the last
        // one; with lastUpdate 1000, a call at 1100 returns early while one at 1120 proceeds.
        if (Connection.date() - lastUpdate < 120)
            return // Skip if updated recently
        // The time is recorded before the request, so a failed request still blocks retries for
        // the window. When the response lacks either id list and the discover list already shows
        // rows, the callback returns and keeps them; otherwise it goes on with what it has, so a
        // failed first load still ends the spinner.
        lastUpdate = Connection.date()

        // Get discover
        ChannelApi.getDiscover { articleIds, channelIds ->

            // Check
            if (articleIds == null ||
                channelIds == null
            ) if ((discoverContentView.adapter?.itemCount ?: 0) > 0) return@getDiscover

            // Get items
            val items = ArrayList<BaseItemData>()

            // Get items
            channelIds?.also {

                // Get recommended channels
                val res = db.where(Channel::class.java).`in`("id", it.toTypedArray()).findAll()
                // A non-empty match adds the popular-channels header followed by a single carousel
                // row that holds the whole result set, not one row per channel.
                if (res.size > 0) {

                    // Header
                    items.add(BaseItemData(BaseItem.HEADER_ITEM, R.string.popular_channels))

                    // Wrapper
                    items.add(BaseItemData(BaseItem.CHANNELS_CAROUSEL, res))

                }
            }


            // Articles header and stored articles
            if ((articleIds?.size ?: 0) > 0) { items.add(BaseItemData(BaseItem.HEADER_ITEM, R.string.popular_articles)) }
            // Articles are looked up one at a time by link, which keeps the server's order; links
            // with no stored Article are skipped, so the header can appear with no article rows
            // below it.
            articleIds?.forEach { link -> db.where(Article::class.java).equalTo("link", link).findFirst()?.let { items.add(BaseItemData(BaseItem.CHANNEL_ARTICLE_ITEM, it)) } }

            // Set data
            if (discoverContentView.adapter == null) {
                // Created once and then refreshed with updateData; profile taps do nothing because
                // the discover feed holds only channels and articles.
                discoverContentView.adapter =
                    BaseItemAdapter(items, object : ArticleItemCallback {
                        override fun onOpenChannel(id: Int) = parentActivity?.let {
                            val args = Bundle()
                            args.putInt("id", id)
                            openFragment(ChannelFragment(args))
                        } ?: Unit
                        override fun onOpenArticle(link: String) = parentActivity?.let {
                            val args = Bundle()
                            args.putString("link", link)
                            openFragment(ArticleFragment(args))
                        } ?: Unit
                        override fun onOpenProfile(login: String) {}
                    })
            } else {
                (discoverContentView.adapter as BaseItemAdapter).updateData(items)
            }

            // Update
            discoverProgressBarView.visibility = View.GONE
            // The list is shown even when items is empty, replacing the spinner in either case.
            discoverContentView.visibility = View.VISIBLE
        }
    }

    /**
     * Return custom tag for current fragment
     */
    override val tag get() = TAG

    /**
     * Return true if fragment should be marked as root fragment
     */
    override fun isRootFragment() = true

    /**
     * Inflate custom action bar view
     */
    override fun onCreateActionBar(context: Context): View {
        // The action bar is a single borderless text field filling the bar, with a search icon
        // drawn at its start.
        return context.UI {
            frameLayout {

                // Edit text
                searchEditTextView = editText {
                    id = View.generateViewId()
                    hintResource = R.string.search_users_channels
                    textSize = 16f
                    typeface = UiComponents.mediumTypeface
                    textColor = UiComponents.colorBlack
                    hintTextColor = UiComponents.colorBlack60
                    horizontalPadding = dip(16)
                    // A null background removes the default field underline so the field blends
                    // into the bar.
                    background = null

                    // Add listener
                    addTextChangedListener(textChange)

                    // Add icon
                    val searchIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_search_black_24dp, null)
                    // SRC_IN tints the icon with the same 60 percent black used for the hint text.
                    searchIcon?.colorFilter = PorterDuffColorFilter(UiComponents.colorBlack60, PorterDuff.Mode.SRC_IN)
                    searchIcon?.setBounds(0, 0, dip(24), dip(24))
                    setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null)
                    compoundDrawablePadding = dip(14)

                }.lparams(matchParent, matchParent)

            }
        }.view
    }

    /**
     * Inflate content view
     */
    override fun onCreateView(context: Context): View {

        // Inflate layout
        return context.UI {
            // Results and the discover frame are stacked in one frame; results start hidden, and
            // the discover frame shows its spinner until the first update finishes.
            frameLayout {

                // Search results
                searchContentView = recyclerView {
                    id = View.generateViewId()
                    layoutManager = LinearLayoutManager(context)
                    visibility = View.GONE
                    // With no item animator, updateData swaps rows without change animations.
                    itemAnimator = null
                    clipToPadding = false
                }.lparams(matchParent, matchParent)

                // Discover frame
                discoverFrameView = frameLayout {
                    id = View.generateViewId()

                    // Progress bar
                    discoverProgressBarView = progressBar {
                        id = View.generateViewId()
                        visibility = View.VISIBLE
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER
                    }

                    // Recycler
                    discoverContentView = recyclerView {
                        id = View.generateViewId()
                        layoutManager = LinearLayoutManager(context)
                        visibility = View.GONE
                        itemAnimator = null
                        clipToPadding = false
                    }

                }.lparams(matchParent, matchParent)

            }
        }.view
    }

    /**
     * Called on fragment destroy
     */
    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm opened when this fragment was constructed, since each instance holds
        // its own.
        db.close()
    }

    /**
     * Called on fragment activate / reopen
     */
    override fun onReopen() {
        // Clearing the field fires textChange, which shows the discover frame and posts a search
        // for empty text that returns at the length check; stale results are cleared so they do
        // not flash on the next search.
        super.onReopen()

        // Reset search bar
        searchEditTextView.setText("")
        discoverContentView.visibility = View.VISIBLE
        searchContentView.visibility = View.GONE
        if (searchContentView.adapter != null)
            (searchContentView.adapter as BaseItemAdapter).clearData()

        // Update data
        update()
    }

    /**
     * Load data once the view is created
     */
    override fun onViewCreated() {
        super.onViewCreated()
        // First load of the discover feed, run once the views it fills exist.
        update()
    }

    /**
     * Static
     */
    companion object {

        /**
         * Custom tag for this fragment
         */
        const val TAG = "SEARCH"

    }

}
