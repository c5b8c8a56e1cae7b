/*
 * Sets up app-wide state at process start: it applies the locale to the base context, opens Realm
 * with a named, compacting configuration at schema version 10 whose upgrades Migration performs,
 * and publishes the player, a handler and the application context through the companion. After
 * Realm is configured it starts a background cache purge, then applies the night mode chosen by
 * WallpaperManager. The purge must follow Realm setup, since it opens the default instance.
 */
package space.pelnerio.ghostly

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jetbrains.anko.doAsync
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.managers.LocaleManager
import space.pelnerio.ghostly.managers.WallpaperManager
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.model.ChannelPost
import space.pelnerio.ghostly.model.GlobalImage
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.SiteCard
import space.pelnerio.ghostly.support.AudioPlayer

class App : MultiDexApplication() {

    /**
     * Global holders; player and context start as null and onCreate assigns them.
     */
    companion object {
        var player: AudioPlayer? = null
        /**
         * Handler() binds to the looper of the thread that first loads the companion.
         */
        val applicationHandler = Handler()
        var context: Context? = null
    }

    override fun attachBaseContext(base: Context?) {
        if (base != null)
            super.attachBaseContext(LocaleManager.onAttach(base))
    }

    override fun onCreate() {
        super.onCreate()

        Realm.init(this)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name("ghostly.realm")
                .compactOnLaunch()
                .schemaVersion(10)
                .migration(Migration())
                .build()
        )

        player = AudioPlayer

        context = applicationContext


        cleanCache()

        AppCompatDelegate.setDefaultNightMode(WallpaperManager.getTheme(this))
    }

    private fun cleanCache() {
        // Runs off the main thread with its own Realm instance, which is closed after the
        // transaction whether or not it threw.
        doAsync {
            val realm = Realm.getDefaultInstance()
            try {
                val date = Connection.date()
                // All purges share one transaction, so an exception cancels every delete and is
                // only logged.
                realm.executeTransaction {
                    val unsubscribedPosts = it.where(ChannelPost::class.java).equalTo("channel.subscription", false).findAll()
                    unsubscribedPosts.forEach {
                        // Realm does not cascade deletes, so each post's photo is removed before
                        // the post itself.
                        it.photo?.deleteFromRealm()
                    }
                    unsubscribedPosts.deleteAllFromRealm()
                    val posts = it.where(ChannelPost::class.java).equalTo("isFeedPost", false).findAll()
                    posts.forEach {
                        it.photo?.deleteFromRealm()
                    }
                    posts.deleteAllFromRealm()

                    // 24 * 60 * 60 * 5 is 432000, five days counted in seconds; posts dated
                    // earlier are removed.
                    val oldPosts = it.where(ChannelPost::class.java).lessThan("date", Connection.date() - (24 * 60 * 60 * 5)).findAll()
                    oldPosts.forEach {
                        it.photo?.deleteFromRealm()
                    }
                    oldPosts.deleteAllFromRealm()
                    it.where(Channel::class.java).equalTo("subscription", false).findAll().deleteAllFromRealm()
                    // Card age uses the device clock in seconds, so a card created 432001 seconds
                    // ago is purged along with its images.
                    val cachedCards = it.where(SiteCard::class.java).lessThan(
                        "created",
                        (System.currentTimeMillis() / 1000).toInt() - (24 * 60 * 60 * 5)
                    ).findAll()
                    cachedCards.forEach {
                        if(it.image?.src != null) {
                            it.realm.where(GlobalImage::class.java).equalTo("src", it.image?.src).findAll().deleteAllFromRealm()
                        }
                    }
                    cachedCards.deleteAllFromRealm()
                    it.where(Message::class.java).equalTo("status", Message.sent).findAll().forEach {
                        it.status = Message.error
                    }
                    Log.d("cleanCache", "OK; ${(Connection.date() - date)}")
                }

            } catch (e: Exception) {
                Log.d("cleanCache", e.toString())
            }
            realm.close()
        }
    }
}
