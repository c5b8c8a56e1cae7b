/*
 * Lists a profile's devices, each row titled with a short fingerprint of its public key: binding
 * hashes the key with SHA-256, keeps the first 16 characters and spaces them into pairs, bolding
 * every second pair.
 */
package space.pelnerio.ghostly.adapters

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import org.jetbrains.anko.AnkoContext

import space.pelnerio.core.Crypto
import space.pelnerio.ghostly.model.ProfileDevice
import space.pelnerio.ghostly.support.RealmRecyclerViewAdapter

/**
 * The adapter's own devices list supplies both the count and the items.
 */
class DevicesAdapter(private val devices: RealmResults<ProfileDevice>): RealmRecyclerViewAdapter<ProfileDevice, RecyclerView.ViewHolder>(devices, true) {
    override fun getItemCount(): Int {
        return devices.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val device: ProfileDevice? = devices[position]
        if (holder is DeviceViewHolder) {
            // onCreateViewHolder only ever creates DeviceViewHolder, so this check always passes.
            holder.bind(device)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ui = DeviceItemUI()
        val view = ui.createView(AnkoContext.create(parent.context, parent, false))
        return DeviceViewHolder(ui, view)
    }

    class DeviceViewHolder(var item: DeviceItemUI, private var view: View): RecyclerView.ViewHolder(view) {
        fun bind(device: ProfileDevice?) {
            // Deleted Realm objects report isValid false, so such rows keep whatever text the view
            // held before.
            if (device != null && device.isValid) {
                item.currentItem = device
                val hash = Crypto.Hashing.sha256(device.publicKey)
                val shortHash = hash.substring(0, 16)


                // Key fingerprint: characters in pairs separated by spaces, every second pair in bold
                val ssb = SpannableStringBuilder()

                // With a 1-based i, a space follows every even i, so 16 characters become 8 pairs
                // with a trailing space.
                for(i in 1..shortHash.length) {
                    ssb.append(shortHash[i - 1])

                    if (i % 2 == 0) {
                        ssb.append(" ")

                        if (i % 4 == 0) {
                            // The space just appended is at lastIndex, so the span covers the pair
                            // before it: at i = 4 the text is "ab cd " and indices 3 to 5 bold
                            // "cd".
                            ssb.setSpan(StyleSpan(Typeface.BOLD), ssb.lastIndex - 2, ssb.lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }

                item.titleView.text = ssb
            }
        }
    }


}
