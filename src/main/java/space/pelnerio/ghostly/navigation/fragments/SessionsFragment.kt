/*
 * Shows the user's login sessions in a list that loads once the fragment's entry animation ends.
 * onCreateView builds a frame holding a centered progress bar and a hidden recycler view. getData
 * swaps those two views while Authorization.getSessions runs, then lists the current session first
 * and the others after it. The adapter is made on the first load and refreshed through updateData
 * on later loads. Its delete callback clears all sessions and reloads through getData, while a
 * failed fetch shows an error toast and closes the fragment.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm

import org.jetbrains.anko.UI
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.setTextResource
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

import space.pelnerio.core.Authorization
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.items.BaseItem
import space.pelnerio.ghostly.items.BaseItemAdapter
import space.pelnerio.ghostly.items.BaseItemData
import space.pelnerio.ghostly.items.SessionItemsCallback
import space.pelnerio.ghostly.navigation.BaseFragment

class SessionsFragment : BaseFragment() {

    private val db = Realm.getDefaultInstance()

    /**
     * Both views are set in onCreateView, and getData uses them, so it must not run before the
     * view is built.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var sessionsView: RecyclerView

    override fun onDestroy() {
        super.onDestroy()
        db.close()
    }

    /**
     * Loading starts here rather than at view creation, so the request begins after the entry
     * animation ends.
     */
    override fun onFragmentAnimationEnd() {
        super.onFragmentAnimationEnd()
        getData()
    }

    /**
     * Shows the spinner and hides the list before the async request, and the callback swaps them
     * back once data arrives.
     */
    private fun getData() {
        progressBar.visibility = View.VISIBLE
        sessionsView.visibility = View.GONE
        Authorization.getSessions { current, sessions ->
            if (current == null || sessions == null) {
                // If parentActivity is null the toast is skipped, but closeFragment still runs.
                parentActivity?.run {
                    Toast.makeText(
                        this,
                        R.string.error_pick,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                closeFragment()
                return@getSessions
            }
            // The current session item first, then the other sessions
            val sessionsData = arrayListOf<BaseItemData>()
            sessionsData.add(BaseItemData(BaseItem.CURRENT_SESSION_ITEM, current))
            sessions.forEach { session ->
                sessionsData.add(BaseItemData(BaseItem.SESSION_ITEM, session))
            }
            // The adapter and its delete callback are built only on the first load, and reloads
            // such as the one after clearing sessions pass the new list to updateData instead.
            if (sessionsView.adapter == null) {
                sessionsView.adapter = BaseItemAdapter(
                    sessionsData, object : SessionItemsCallback {
                        override fun onDeleteSessions() {
                            progressBar.visibility = View.VISIBLE
                            // Only a true result reloads, and getData shows the spinner and hides
                            // the list again; null or false brings the old list back and shows an
                            // error toast.
                            Authorization.clearSessions { success ->
                                if (success == true) {
                                    getData()
                                } else {
                                    progressBar.visibility = View.GONE
                                    sessionsView.visibility = View.VISIBLE
                                    parentActivity?.run {
                                        Toast.makeText(
                                            this,
                                            R.string.error_pick,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                )
            } else {
                (sessionsView.adapter as BaseItemAdapter).updateData(sessionsData)
            }
            progressBar.visibility = View.GONE
            sessionsView.visibility = View.VISIBLE
        }
    }

    /**
     * The action bar holds a single vertically centered title.
     */
    override fun onCreateActionBar(context: Context) = context.UI {
        themedTextView(R.style.HeadTitle) {
            id = View.generateViewId()
            setTextResource(R.string.sessions)
            gravity = Gravity.CENTER_VERTICAL
        }
    }.view

    override fun onCreateView(context: Context) = context.UI {
        frameLayout {
            // The spinner starts visible and the list starts GONE, so the spinner shows until the
            // first getData result arrives.
            progressBar = progressBar {
                id = View.generateViewId()
                visibility = View.VISIBLE
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.CENTER
            }
            sessionsView = recyclerView {
                id = View.generateViewId()
                layoutManager = LinearLayoutManager(context)
                visibility = View.GONE
            }.lparams(matchParent, matchParent)
        }
    }.view

}
