/*
 * Runs the settings and start-up scenarios on one phone: log-out, night mode, interface language,
 * storage figures, cloud backup, the web-client link, and what a cold start applies and cleans.
 * Tests steer the screen through the base class's host and find views that have no text by a part
 * of their screen line. They check both the screen and stored state such as Auth, Realm and the
 * theme and locale managers. Asynchronous state is awaited with settle, which never fails on its
 * own, so an assertion follows it.
 */
package space.pelnerio.jobs

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import space.pelnerio.JobTest
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.managers.LocaleManager
import space.pelnerio.ghostly.managers.RecoveryManager
import space.pelnerio.ghostly.managers.WallpaperManager
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.model.ChannelAttachPhoto
import space.pelnerio.ghostly.model.ChannelPost
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.navigation.activities.MessengerActivity
import space.pelnerio.ghostly.support.Auth
import java.io.File

/** Settings and start-up jobs (J5, J49-J53, J55). */
class SettingsTest : JobTest() {
    /** Taps the view on the screen whose line holds [part] (views without text: tabs, switches). */
    private fun tapLine(part: String) = host.tap(host.screen().last { part in it }.substringBefore(' '))

    /**
     * The settings icon has no text; "Night mode" shows that the screen has opened.
     */
    private fun openSettings() { tapLine("ic_outline_settings_24px"); waitFor("Night mode") }

    /**
     * Lets the app run in steps of 200 ms, up to 75 × 200 = 15000 ms, while [done] is false. It
     * returns without failing when time runs out.
     */
    private fun settle(done: () -> Boolean) { repeat(75) { if (!done()) host.settle(200) } }

    /**
     * Two taps on "Log out" sign out, clear the token and the stored profiles, and bring the app
     * back to "Sign in".
     */
    @Test
    fun j5LogOutTappedTwiceSignsOutAndWipesThisDevice() {
        signUp()
        openSettings()
        host.tap("Log out")
        waitFor("Tap again to log out and remove all data")
        host.tap("Log out")
        waitFor("Logged out")
        // The login is cleared asynchronously, so the checks wait for it first.
        settle { Auth.login == null }
        assertNull(Auth.token)
        assertTrue(Realm.getDefaultInstance().where(Profile::class.java).findAll().isEmpty())
        host.tap("Logged out")
        host.launch()
        waitFor("Sign in")
    }

    /**
     * A first tap, then leaving the screen, resets the count, so the next tap only asks again and
     * keeps the user signed in.
     */
    @Test
    fun logOutNeedsTwoTapsInARowOnTheSettingsScreen() {
        val login = signUp()
        openSettings()
        host.tap("Log out")
        // Goes to the chats tab between the taps.
        tapLine("ic_outline_chat_bubble_outline_24px")
        openSettings()
        host.tap("Log out")
        waitFor("Tap again to log out and remove all data")
        assertEquals(login, Auth.login)
        // The app must still be on the messenger screen, not signed out.
        assertEquals(MessengerActivity::class.java, host.activity!!.javaClass)
    }

    /**
     * The night mode switch changes both the configuration and the saved theme, and turning it off
     * brings day back.
     */
    @Test
    fun j49NightModeSwitchBringsTheScreenBackInNightColours() {
        signUp()
        openSettings()
        tapLine("[ ]")
        waitFor("[x]")
        // Reads the night bits of the current activity, which is made again after each switch.
        val night = { host.activity!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK }
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, WallpaperManager.getTheme(host.activity!!))
        tapLine("[x]")
        waitFor("[ ]")
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night())
    }

    /** Each language in turn; the Settings and Storage screens open in each (issue 5: no resource missing). */
    @Test
    fun j50ChosenLanguageBringsTheScreensBackInIt() {
        // In each round, the labels of the current language pick the next language and save. The
        // Settings title and the storage screen must then show in the new language.
        signUp()
        openSettings()
        // name, settings, ui_language, recovery_title, disk_usage, save
        var now = listOf("English", "Settings", "Interface language", "Data and storage", "Disk usage", "Save")
        for (next in listOf(
            listOf("Беларуская", "Налады", "Мова інтэрфейсу", "Даныя і памяць", "Выкарыстанне памяці", "Захаваць"),
            listOf("Русский", "Настройки", "Язык интерфейса", "Данные и память", "Использование памяти", "Сохранить"),
            listOf("Polski", "Ustawienia", "Język interfejsu", "Dane i pamięć", "Użycie pamięci", "Zapisz"))) {
            // For example, the first round taps "Interface language", "English", then the
            // Belarusian name, then "Save", and waits for the Belarusian "Settings".
            host.tap(now[2])
            host.tap(now[0])
            host.tap(next[0])
            host.tap(now[5])
            waitFor(next[1])
            host.tap(next[3])
            waitFor(next[4])
            host.back()
            // The next round taps the labels of the language just chosen.
            now = next
        }
        // Polish, the last language chosen, must be the saved one.
        assertEquals("pl", LocaleManager.getLanguage(host.activity!!))
    }

    /**
     * The storage screen counts the files under images and voice, and shows a non-zero figure for
     * text messages.
     */
    @Test
    fun j51StorageScreenShowsTheSpaceMessagesAndMediaTake() {
        val login = signUp()
        // Opens the user's own profile, so a note to self is stored without a second phone.
        host.open("https://share.example/u/$login")
        host.tap("Send message")
        host.type("Message", "A note to keep")
        tapLine("ic_round_arrow_upward_24px")
        waitFor("A note to keep")
        host.back()
        host.back()
        val files = RuntimeEnvironment.getApplication().filesDir
        // 3000 bytes in images and 2000 in voice are 5000 bytes; 5000 / 1024 ≈ 4.88, shown as "4.9
        // KB".
        File(files, "images").apply { mkdirs() }.resolve("a.jpg").writeBytes(ByteArray(3000))
        File(files, "voice").apply { mkdirs() }.resolve("b.ogg").writeBytes(ByteArray(2000))
        openSettings()
        host.tap("Data and storage")
        val shown = waitFor("4.9 KB").lines()
        // The messages' figure stands above its label.
        assertFalse(shown.joinToString("\n"), shown[shown.indexOfFirst { "\"Text messages\"" in it } - 1].endsWith("\"0 B\""))
    }

    /**
     * A backup password of 7 characters offers no Create button; one of 14 creates the backup, and
     * the cloud then reports that a backup exists.
     */
    @Test
    fun j52BackupWithAPasswordOfEightCharactersIsCreatedInTheCloud() {
        signUp()
        openSettings()
        host.tap("Data and storage")
        tapLine("[ ]")
        host.type("Password", "short12")
        // Seven characters is too short, so "Create" must not show.
        screen().let { assertFalse(it, "Create" in it) }
        host.type("Password", "secret-backup1")
        host.tap("Create")
        waitFor("Size: ")
        assertTrue("Today at" in screen())
        var exists: Boolean? = null
        // checkImport answers through a callback; settle waits for it.
        RecoveryManager(host.activity!!).checkImport { exists = it }
        settle { exists != null }
        assertEquals(true, exists)
    }

    /**
     * The backup switch keeps the password across leaving the screen, turning it off clears the
     * password, and quick clicks that end on "on" leave the password field shown.
     */
    @Test
    fun backupSwitchKeepsThePasswordUntilTurnedOff() {
        signUp()
        openSettings()
        host.tap("Data and storage")
        tapLine("[ ]")
        host.type("Password", "secret-backup1")
        host.back()
        host.tap("Data and storage")
        // The switch is still on after reopening the screen.
        assertTrue(host.screen().any { it.contains("[x]") })
        assertEquals("secret-backup1", Auth.recoveryPassword)
        tapLine("[x]")
        // Turning the switch off clears the stored password to empty.
        assertEquals("", Auth.recoveryPassword)
        // On, off and on again within the fade: the password stays in sight.
        val switch = views().filterIsInstance<SwitchCompat>().first { it.isShown }
        // Three clicks end with the switch on.
        repeat(3) { switch.performClick() }
        host.settle(500)
        assertTrue(host.screen().any { "input" in it && "Password" in it })
    }

    /**
     * The "Web version" row sends a view intent with the web client's address.
     */
    @Test
    fun j53WebVersionRowOpensTheWebClientInABrowser() {
        signUp()
        openSettings()
        host.tap("Web version")
        // The last intent sent outside the app.
        val intent = host.external.last()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://app.webportal.example/"), intent.data)
    }

    /**
     * A start with night theme and Russian saved applies both, deletes all channel posts and their
     * photos, and resets message status to 0.
     */
    @Test
    fun j55AStartAppliesTheSavedThemeAndLanguageAndCleansTheCache() {
        val app = RuntimeEnvironment.getApplication() as App
        // Theme and language are saved before the start that must apply them.
        WallpaperManager.setTheme(app, AppCompatDelegate.MODE_NIGHT_YES)
        LocaleManager.setLocale(app, "ru")
        val realm = Realm.getDefaultInstance()
        // A message with status 1, a post that is not a feed post, and a feed post dated now with
        // a photo; all posts must be gone after the start, the recent one as well.
        realm.executeTransaction {
            it.insert(Message(id = "m1", status = 1))
            it.insert(ChannelPost(id = 1, isFeedPost = false))
            it.copyToRealmOrUpdate(ChannelPost(id = 2, channel = Channel().apply { id = 7 }, photo = ChannelAttachPhoto(postId = 2),
                    date = (System.currentTimeMillis() / 1000).toInt(), isFeedPost = true))
        }
        // Runs the app's start again, so the saved data is handled as at a cold start.
        app.onCreate()
        host.launch()
        // The sign-up label in Russian shows that the language was applied.
        waitFor("Зарегистрироваться")
        assertEquals(Configuration.UI_MODE_NIGHT_YES, host.activity!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // The cleanup is asynchronous, so the checks wait for the posts to go.
        settle { realm.where(ChannelPost::class.java).findAll().isEmpty() }
        assertTrue(realm.where(ChannelPost::class.java).findAll().isEmpty())
        assertTrue(realm.where(ChannelAttachPhoto::class.java).findAll().isEmpty())
        assertEquals(0, realm.where(Message::class.java).findFirst()!!.status)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) // static: the next test starts in day
    }
}
