/*
 * Shows the stored devices for one login, taken from the bundle's "target" entry, as a list sorted
 * by newest currentMessageKeyDate, with a placeholder text when that list is empty. The Realm
 * instance opened at construction backs the query run in onViewCreated, whose change listener
 * toggles list and placeholder as rows change. onDestroy detaches listeners and then closes that
 * instance.
 */
package space.pelnerio.ghostly.navigation.fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.setTextColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.DevicesAdapter
import space.pelnerio.ghostly.model.ProfileDevice
import space.pelnerio.ghostly.navigation.BaseFragment

class DevicesFragment(bundle: Bundle) : BaseFragment(bundle) {
  private lateinit var noDevicesView: TextView
  private lateinit var devicesView: RecyclerView
  private var profileDevices: RealmResults<ProfileDevice>? = null
  /**
   * Opened when the fragment is constructed and closed only in onDestroy.
   */
  private val db = Realm.getDefaultInstance()
  private lateinit var target: String

  /**
   * A missing "target" entry calls dismissCreate instead of assigning target.
   */
  init {
    bundle.getString("target")?.apply {
      target = this
    } ?: dismissCreate()
  }

  /**
   * Null results count as empty: size 0 shows the placeholder and hides the list, while a size of
   * 3 does the reverse.
   */
  private fun checkEmpty() {
    if ((profileDevices?.size ?: 0) == 0) {
      noDevicesView.visibility = View.VISIBLE
      devicesView.visibility = View.GONE
    } else {
      noDevicesView.visibility = View.GONE
      devicesView.visibility = View.VISIBLE
    }
  }

  override fun onCreateActionBar(context: Context): View {
    return context.UI {
      themedTextView(R.style.HeadTitle) {
        id = View.generateViewId()
        textResource = R.string.devices
        gravity = Gravity.CENTER_VERTICAL
      }
    }.view
  }

  override fun onCreateView(context: Context): View {
    return context.UI {
      frameLayout() {
        noDevicesView = textView() {
          id = View.generateViewId()
          textResource = R.string.nothing_to_show
          setTextColorResource(R.color.colorBlack50)
          textSize = 16f
          textAlignment = View.TEXT_ALIGNMENT_CENTER
          padding = 0
          topPadding = dip(56)
          // Starts hidden; checkEmpty sets the real visibility once results exist.
          visibility = View.GONE
        }.lparams(wrapContent, wrapContent) {
          gravity = Gravity.CENTER
        }
        devicesView = recyclerView {
          id = View.generateViewId()
          layoutManager = LinearLayoutManager(context)
        }.lparams(matchParent, matchParent)
      }
    }.view
  }

  override fun onDestroy() {
    super.onDestroy()

    // Listeners are removed before the Realm they belong to is closed.
    profileDevices?.removeAllChangeListeners()
    db.close()
  }

  override fun onViewCreated() {
    super.onViewCreated()

    // Matches login exactly against target and orders rows by currentMessageKeyDate, newest first.
    db.where(ProfileDevice::class.java)
      .equalTo("login", target)
      .sort("currentMessageKeyDate", Sort.DESCENDING)
      .findAll()
      ?.apply {
        profileDevices = this

        devicesView.adapter = DevicesAdapter(this)

        // Both listener arguments are ignored; any change simply reruns checkEmpty.
        addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<ProfileDevice>> { _, _ ->
          checkEmpty()
        })

        // Sets the starting visibility from the results already loaded.
        checkEmpty()
      }
  }
}
