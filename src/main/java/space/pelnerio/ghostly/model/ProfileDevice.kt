/*
 * Realm record of one user's device, keyed by public key and indexed by login, with current
 * message key, signature, date and verification flag.
 */
package space.pelnerio.ghostly.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class ProfileDevice(
        @PrimaryKey open var publicKey: String = "",
        @Index open var login: String = "",
        open var currentMessageKey: String? = null,
        open var currentMessageKeySign: String? = null,
        open var currentMessageKeyDate: Int = 0,
        open var isVerified: Boolean = false
) : RealmObject()
