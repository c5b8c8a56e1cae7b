/*
 * Realm record of a user, keyed by login and indexed by name, that also serves as a dialog cell
 * derived from its fields.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.UiHandlers

open class Profile(
        @PrimaryKey open var login: String = "",
        @Index open var name: String? = null,
        var about: String? = null,
        var photo: String? = null,
        var online: Boolean = false,
        var lastSeen: Int = 0,
        var blocked: Boolean = false,
        var warnLevel: Int = 0
) : RealmObject(), DialogCell {

    /**
     * Compares with the login held by Auth.
     */
    fun isMy() = Auth.login == login

    override val dialogTitle get() = if (name.isNullOrEmpty()) "@$login" else name!!
    override val dialogOnline get() = online

    override val dialogPhoto get() = photo
    /**
     * First match wins: own profile, then the service account, then online, then a positive
     * lastSeen as a date, else a fallback.
     */
    override val dialogSubtitle get() = when {
        isMy() -> App.context!!.getString(R.string.chat_yourself)
        // "ghostly" is the service account that sends notifications
        login == "ghostly" -> App.context!!.getString(R.string.service_notifications)
        online -> App.context!!.getString(R.string.online)
        lastSeen > 0 -> UiHandlers.getFullDate(lastSeen)
        else -> App.context!!.getString(R.string.long_time_ago)
    }

}
