/*
 * Realm transaction that sets the conversation profile's warn level to zero, if a profile exists.
 */
package space.pelnerio.ghostly.navigation.fragments

import io.realm.Realm

class ResetWarnLevelTransaction(private val warningAction: ResetWarningAndOpenDevicesAction) : Realm.Transaction {
    override fun execute(realm: Realm) {
        warningAction.fragment.conversationProfile?.warnLevel = 0
    }
}
