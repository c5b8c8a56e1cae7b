package space.pelnerio.ghostly.navigation.fragments

import io.realm.Realm

class Lambda8ResetWarnTransaction(private val outerLambda: OnCreateViewWarnAction) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Must run in a Realm write transaction; a null profile changes nothing.
        outerLambda.fragment.conversationProfile?.warnLevel = 0
    }
}
