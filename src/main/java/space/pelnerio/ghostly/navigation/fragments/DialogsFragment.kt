/*
 * Shows the user's chats as a RecyclerView over live Realm results, newest last message first,
 * under a title that reflects connection state. The fragment opens a Realm instance when
 * constructed and keeps one sorted result set. The adapter reads from that set, and a change
 * listener on it switches between the list and an empty-state label. onViewCreated registers the
 * connection and result listeners and applies the current state at once, so the lateinit views
 * from onCreateActionBar and onCreateView must already exist. onDestroy removes those listeners
 * and then closes the Realm. A tap on a chat opens it by id, or opens a menu sheet for it.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.Sort
import io.realm.kotlin.where

import org.jetbrains.anko.UI
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.DialogsAdapter
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.navigation.BaseFragment
import space.pelnerio.ghostly.support.observable.Observable
import space.pelnerio.ghostly.view.CircleButtonView
import space.pelnerio.ghostly.view.DialogMenuFragment

class DialogsFragment : BaseFragment() {
    /**
     * Opened at construction and closed in onDestroy; query below is bound to this instance, so db
     * must stay open as long as query is used.
     */
    private val db = Realm.getDefaultInstance()
    /**
     * Sorted on the nested lastMessage.time field, latest first; Realm keeps these results live,
     * so the adapter and checkMessages see new or changed dialogs without re-querying.
     */
    private val query = db.where<Dialog>().sort("lastMessage.time", Sort.DESCENDING).findAll()

    private lateinit var titleView: TextView
    private lateinit var noDialogs: TextView
    private lateinit var dialogsRecyclerView: RecyclerView

    override val tag: String?
        get() = TAG
    override fun isRootFragment() = true

    override fun onCreateActionBar(context: Context): View {
        return context.UI {
            frameLayout {
                titleView = themedTextView(R.style.HeadTitle) {
                    id = View.generateViewId()
                    gravity = Gravity.CENTER_VERTICAL
                }

                // Circular group button, 36dp square, pinned to the right edge with a 12dp margin;
                // it is built with visibility GONE.
                ankoView({ CircleButtonView(it) }, theme = 0) {
                    id = View.generateViewId()
                    visibility = View.GONE

                    setIconPadding(dip(8))
                    setIcon(R.drawable.ic_group_black_24dp, R.color.colorIcon)
                    setCircleColor(ContextCompat.getColor(context, R.color.colorIconBackground))

                    onClick {
                        openFragment(CreateGroupFragment())
                    }
                }.lparams(dip(36), dip(36)) {
                    gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                    rightMargin = dip(12)
                }
            }
        }.view
    }

    override fun onCreateView(context: Context): View {
        return context.UI {
            frameLayout {
                noDialogs = textView {
                    id = View.generateViewId()
                    textResource = R.string.nothing_to_show
                    textColorResource = R.color.colorBlack50
                    textSize = 16F
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    visibility = View.GONE
                    setPadding(0, dip(56), 0, 0)
                }.lparams(wrapContent, wrapContent) {
                    gravity = Gravity.CENTER
                }

                // Kept in a local so the insertion observer below can ask which row is currently
                // at the top.
                val manager = LinearLayoutManager(context)

                dialogsRecyclerView = recyclerView {
                    id = View.generateViewId()

                    layoutManager = manager
                    // With no item animator, updates from the live results are applied without
                    // change animations.
                    itemAnimator = null
                    adapter = DialogsAdapter(
                        query,
                        object : DialogsAdapter.DialogsAdapterListener {
                            // The chat id reaches DialogFragment as the "id" string argument.
                            override fun openDialog(dialog: String) {
                                val args = Bundle()
                                args.putString("id", dialog)
                                openFragment(DialogFragment(args))
                            }

                            // When parentActivity or its fragment manager is null, the let block
                            // is skipped and the tap does nothing.
                            override fun openDialogMenu(dialog: Dialog) {
                                parentActivity?.supportFragmentManager?.let {
                                    DialogMenuFragment.newInstance(dialog.id).show(it, "DIALOG_MENU_FRAGMENT")
                                }
                            }
                        }
                    )
                    // Keeps the newest chat in view: if rows are inserted at position 0 while row
                    // 0 is the first visible one, the list scrolls back to 0 so the new row shows.
                    // If the user has scrolled so that, say, row 5 is on top, the scroll position
                    // is left alone.
                    adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                            super.onItemRangeInserted(positionStart, itemCount)
                            if (manager.findFirstVisibleItemPosition() == 0 && positionStart == 0) {
                                scrollToPosition(positionStart)
                            }
                        }
                    })
                }.lparams(
                    matchParent, matchParent
                )
            }
        }.view
    }

    /**
     * Held in a field so onDestroy removes the same instance that onViewCreated added.
     */
    private val changeConnectionListener = object : Observable.Listener<Boolean>() {
        override fun onPropertyChanged(value: Boolean) {
            updateConnectionStatus(value)
        }
    }

    private fun updateConnectionStatus(isConnected: Boolean) {
        // Title changes go through runOnUiThread, so the TextView is only touched on the main
        // thread whichever thread calls this; with no parent activity the update is dropped.
        parentActivity?.runOnUiThread {
            // true shows the dialogs title; any other value shows the connection title.
            titleView.textResource = when (isConnected) {
                true -> R.string.dialogs
                else -> R.string.connection
            }
        }
    }

    /**
     * Listeners are removed before db.close(), because query belongs to db.
     */
    override fun onDestroy() {
        super.onDestroy()

        Connection.instance.connectionActive.removeListener(changeConnectionListener)

        query.removeAllChangeListeners()
        db.close()
    }

    /**
     * Zero results shows only the empty label; otherwise the list is shown and the label hidden,
     * and each visibility is written only when it differs.
     */
    private fun checkMessages() {
        if (query.size == 0) {
            dialogsRecyclerView.visibility = View.GONE
            noDialogs.visibility = View.VISIBLE
        } else {
            if (dialogsRecyclerView.visibility != View.VISIBLE) dialogsRecyclerView.visibility = View.VISIBLE
            if (noDialogs.visibility != View.GONE) noDialogs.visibility = View.GONE
        }
    }

    override fun onViewCreated() {
        super.onViewCreated()

        // The current value is applied right after registering, so the title is correct before any
        // change arrives.
        Connection.instance.connectionActive.addListener(changeConnectionListener)
        updateConnectionStatus(Connection.instance.connectionActive.value)

        // Each change to the results rechecks emptiness; the direct call after it sets the initial
        // state.
        query.addChangeListener{ _, _ ->
            checkMessages()
        }
        checkMessages()
    }

    companion object {
        /**
         * Returned by the tag override.
         */
        const val TAG = "DIALOGS"
    }
}
