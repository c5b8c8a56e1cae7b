/*
 * Shows one channel from the local Realm database as a swipe-to-refresh list: a header item
 * followed by the channel's articles, newest first. The channel is found by the URL or numeric id
 * in the construction bundle, and the fragment dismisses itself when the bundle has neither. After
 * the entry animation, and on each swipe, an update is requested from ChannelApi. The result
 * arrives in onTargetResolved, which either looks the channel up again or rebuilds the list. Once
 * the channel is found, a Realm change listener rebuilds the list on every change, and onDestroy
 * releases the listener and then the Realm instance.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.Sort

import org.jetbrains.anko.UI
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textResource
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.swipeRefreshLayout

import space.pelnerio.api.ChannelApi
import space.pelnerio.api.ResolveCallback
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.ArticleItemCallback
import space.pelnerio.ghostly.items.BaseItem
import space.pelnerio.ghostly.items.BaseItemAdapter
import space.pelnerio.ghostly.items.BaseItemData
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.ui.UiComponents
import space.pelnerio.ghostly.view.CircleButtonView

class ChannelFragment(bundle: Bundle): BaseFragment(bundle), ResolveCallback {

    /**
     * Opened when the fragment is constructed and closed in onDestroy; every query and the managed
     * channel object depend on it staying open until then.
     */
    private val db = Realm.getDefaultInstance()

    private var url: String? = null
    /**
     * Although declared nullable, it is always set in init from getInt, which yields -1 when the
     * key is absent.
     */
    private var id: Int? = null
    var channel: Channel? = null

    private lateinit var content: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var writeButton: CircleButtonView
    private lateinit var settingsButton: ImageView

    /**
     * Registered in resolveChannel once the channel exists in the database.
     */
    private val channelChangeListener = object: RealmChangeListener<Channel> {
        override fun onChange(changedChannel: Channel) {
            updateInformation(true)
        }
    }

    init {
        url = bundle.getString("url")
        id = bundle.getInt("id", -1)
        // The URL wins over the id: a bundle holding url "x" and id 5 queries by URL only. With no
        // URL and an id of -1 or 0, dismissCreate is called. A lookup that finds nothing leaves
        // channel null, and the fragment then waits for the update.
        channel = when {
            url != null -> db.where(Channel::class.java).equalTo("url", url).findFirst()
            (id ?: 0) > 0 -> db.where(Channel::class.java).equalTo("id", id).findFirst()
            else -> {
                dismissCreate()
                null
            }
        }
    }

    /**
     * Asks the server by URL when one was given, otherwise by the id; the answer comes back
     * through onTargetResolved.
     */
    private fun requestUpdate() {
        url?.let {
            ChannelApi.update(it, this)
        } ?: id?.let {
            ChannelApi.update(it, this)
        }
    }

    private fun resolveChannel() {
        // A channel that was not stored when the fragment was made is looked up again once the update has saved it.
        if (channel == null) channel = db.where(Channel::class.java).run { url?.let { equalTo("url", it) } ?: equalTo("id", id) }.findFirst()
        // While the channel is still missing, the spinner replaces the list; a later successful
        // update calls this method again.
        if (channel == null) {
            content.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            return
        }
        // The listener is attached only here, so it is added only once the channel is found.
        channel?.addChangeListener(channelChangeListener)
        updateInformation(false)
    }

    private fun updateInformation(fromListener: Boolean) {
        channel?.let { channel ->

            if (content.visibility != View.VISIBLE) {
                content.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }

            if (channel.canPost) {
                // Because clipToPadding is false, this bottom padding lets the last article scroll
                // clear of the 48dp write button placed 16dp above the bottom edge.
                content.setPadding(0, 0, 0, content.context.dip(76))
                writeButton.visibility = View.VISIBLE
                settingsButton.visibility = View.VISIBLE
            } else {
                content.setPadding(0, 0, 0, 0)
                writeButton.visibility = View.GONE
                settingsButton.visibility = View.GONE
            }

            // The whole list is rebuilt on every call. Position 0 is the header, followed by the
            // articles sorted by date descending, so a channel with three articles yields four
            // items.
            val items: ArrayList<BaseItemData> = arrayListOf()
            items.add(BaseItemData(BaseItem.CHANNEL_HEADER_ITEM, channel))

            val articles = channel.realm.where(Article::class.java)
                    .equalTo("channel.id", channel.id)
                    .sort("date", Sort.DESCENDING)
                    .findAll()
            for (article in articles) {
                items.add(BaseItemData(BaseItem.CHANNEL_ARTICLE_ITEM, article))
            }

            // The adapter is created once, and later calls hand the new list to updateData.
            // Opening a channel from an item only scrolls to the top, since that channel is
            // already shown.
            if (content.adapter == null) {
                content.adapter = BaseItemAdapter(items, object: ArticleItemCallback {
                    override fun onOpenProfile(login: String) {}

                    override fun onOpenArticle(link: String) {
                        val bundle = Bundle()
                        bundle.putString("link", link)
                        openFragment(ArticleFragment(bundle))
                    }

                    override fun onOpenChannel(channelId: Int) {
                        content.smoothScrollToPosition(0)
                    }
                })
            } else {
                (content.adapter as BaseItemAdapter).updateData(items)
            }

        }
    }

    override fun isRecyclerViewBasedFragment(): Boolean {
        return true
    }

    override fun getContentView(): View? {
        return content
    }

    override fun getUniqueId(): String? {
        // Yields "CHANNEL_null" while the channel has not been found.
        return "CHANNEL_${channel?.id}"
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // Views already exist at this point, and resolveChannel needs them because it touches
        // content and progressBar.
        resolveChannel()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Listeners are removed before the Realm is closed, because the managed object cannot be
        // used once its Realm is closed.
        channel?.removeAllChangeListeners()
        db.close()
    }

    override fun onFragmentAnimationEnd() {
        super.onFragmentAnimationEnd()

        // The network update is deferred until the entry animation has finished.
        requestUpdate()
    }

    /**
     * Assigns the lateinit view fields; it must run before resolveChannel or updateInformation
     * uses them.
     */
    override fun onCreateView(context: Context) = context.UI {
        frameLayout {

            progressBar = progressBar {
                id = View.generateViewId()
                visibility = View.GONE
            }.lparams {
                width = wrapContent
                height = wrapContent
                gravity = Gravity.CENTER
            }

            swipeRefresh = swipeRefreshLayout {
                id = View.generateViewId()
                setOnRefreshListener { requestUpdate() }

                content = recyclerView {
                    id = View.generateViewId()
                    clipToPadding = false
                    layoutManager = LinearLayoutManager(context)
                }

            }.lparams {
                width = matchParent
                height = matchParent
            }

            // Opens an external link through ACTION_VIEW. Any exception, such as no activity being
            // able to handle it, is only logged.
            writeButton = ankoView({ CircleButtonView(it) }, theme = 0) {
                id = View.generateViewId()
                disableSelectable()
                setIconPadding(dip(12))
                setIcon(R.drawable.ic_edit_black_24dp, Color.WHITE)
                setCircleColor(UiComponents.colorAction)
                visibility = View.GONE
                onClick {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://blog-reader.example/resolve?t=editor")
                        parentActivity?.startActivity(intent)
                    } catch (e: Exception) {
                        Log.d("link", e.toString())
                    }
                }
            }.lparams {
                width = dip(48)
                height = dip(48)
                gravity = Gravity.BOTTOM or Gravity.RIGHT
                margin = dip(16)
            }

        }
    }.view

    override fun onCreateActionBar(context: Context) = context.UI {
        frameLayout {

            themedTextView(R.style.HeadTitle) {
                id = View.generateViewId()
                textResource = R.string.channel
            }.lparams {
                width = matchParent
                height = wrapContent
                gravity = Gravity.CENTER_VERTICAL
            }

            // Hidden until updateInformation sees canPost; when clicked, it passes the channel id
            // to EditChannelFragment.
            settingsButton = imageView {
                id = View.generateViewId()

                scaleType = ImageView.ScaleType.FIT_XY
                setImageResource(R.drawable.ic_settings_black_24dp)
                setColorFilter(ContextCompat.getColor(context, R.color.colorBlack80), PorterDuff.Mode.SRC_IN)
                onClick {
                    channel?.let { channel ->
                        val bundle = Bundle()
                        bundle.putInt("id", channel.id)
                        openFragment(EditChannelFragment(bundle))
                    }
                }

                visibility = View.GONE

                // The borderless ripple background is applied only on API levels above Lollipop.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    val outValue = TypedValue()
                    context.theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true)
                    setBackgroundResource(outValue.resourceId)
                }
                val padding = dip(16)
                setPadding(padding, padding, padding, padding)

            }.lparams {
                width = dip(56)
                height = dip(56)
                gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
            }

        }
    }.view

    /**
     * On success, a missing channel is looked up again, and otherwise the list is refreshed. On
     * failure, a snackbar appears only if the user pulled to refresh, so a failed automatic update
     * after the animation stays silent. The refresh spinner is cleared in every case.
     */
    override fun onTargetResolved(resolved: Boolean, data: Any?) {
        if (resolved) {
            if (channel == null)
                resolveChannel()
            else
                updateInformation(false)
        } else {
            if (swipeRefresh.isRefreshing)
                Snackbar.make(content, R.string.error_pick, Snackbar.LENGTH_SHORT).show()
        }
        swipeRefresh.isRefreshing = false
    }

}
