/*
 * Realm transaction that raises the warnLevel of the profile with the given login to 1 when it is
 * below 1; higher levels and missing profiles stay unchanged.
 */
package space.pelnerio.core

import io.realm.Realm
import io.realm.kotlin.where
import space.pelnerio.ghostly.model.Profile

internal class WarnProfileTransaction(private val login: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val profile = realm.where<Profile>().equalTo(Profile::login.name, login).findFirst()

        if (profile != null && profile.warnLevel < 1) {
            profile.warnLevel = 1
        }
    }
}
