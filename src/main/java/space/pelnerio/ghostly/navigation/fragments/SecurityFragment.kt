/*
 * Shows a fixed security menu with two tappable rows, for sessions and for changing the password.
 * onCreateView creates the RecyclerView and stores it in contentView. onViewCreated then builds
 * the rows from string resources and attaches the adapter, so it relies on that order.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.view.Gravity
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.jetbrains.anko.UI
import org.jetbrains.anko.textResource
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.recyclerview.v7.recyclerView

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.items.BaseItem
import space.pelnerio.ghostly.items.BaseItemAdapter
import space.pelnerio.ghostly.items.BaseItemData
import space.pelnerio.ghostly.items.SettingDescription
import space.pelnerio.ghostly.navigation.BaseFragment

class SecurityFragment : BaseFragment() {

    /**
     * Set in onCreateView; reading it before then throws, because it is lateinit.
     */
    private lateinit var contentView: RecyclerView

    override fun onCreateActionBar(context: Context) = context.UI {
        themedTextView(R.style.HeadTitle) {
            id = View.generateViewId()
            textResource = R.string.security
            gravity = Gravity.CENTER_VERTICAL
        }
    }.view

    override fun onCreateView(context: Context) = context.UI {
            recyclerView {
                id = View.generateViewId()
                layoutManager = LinearLayoutManager(context)
            }.also { contentView = it }
    }.view

    override fun onViewCreated() {
        super.onViewCreated()
        // Titles and descriptions are resolved through the recycler view's context.
        val context = contentView.context
        val list = ArrayList<BaseItemData>()
        // Each lambda runs when its row is tapped and opens a fresh fragment.
        list.add(BaseItemData(BaseItem.SECURITY_SETTING_ITEM,
                SettingDescription(context.getString(R.string.sessions),
                        context.getString(R.string.sessions_description)) {
                    openFragment(SessionsFragment())
                }))
        list.add(BaseItemData(BaseItem.SECURITY_SETTING_ITEM,
                SettingDescription(context.getString(R.string.password),
                        context.getString(R.string.change_password_description)) {
                    openFragment(ChangePasswordFragment())
                }))
        // Rows appear in the order added, with sessions first; the adapter is built once each time
        // the view is created and is never updated.
        contentView.adapter = BaseItemAdapter(list)
    }

}
