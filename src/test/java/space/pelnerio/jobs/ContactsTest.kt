/*
 * Runs the contact jobs: other users are made through the top-level api, found through search and
 * checked on their profile screens. Blocking and device verification are also confirmed in the
 * local Realm store through stored, which opens the default instance and closes it after the read.
 * For j32, a Peer plays the contact's own phone: it signs up there and reads its device
 * fingerprint from the sessions screen. This phone then verifies that fingerprint on the contact's
 * profile.
 */
package space.pelnerio.jobs

import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import space.pelnerio.JobTest
import space.pelnerio.Peer
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.model.ProfileDevice

/** Contacts, trust and safety jobs (J30-J32). */
class ContactsTest : JobTest() {
    /** Another user, made through the server's API, with [name] and [about] set as they would set them. */
    private fun contact(name: String = "", about: String = ""): String {
        // The contact registers first, and the returned token lets it set its own name and about
        // text.
        val login = newLogin("contact")
        val token = api("security/auth/register", "login" to login, "password" to "secret123").string("token")!!
        api("settings/profile", "token" to token, "name" to name, "about" to about)
        return login
    }

    /** Search → the result shown as [title] → the profile, as a user finds someone. */
    private fun openProfile(login: String, title: String = "@$login") {
        // Taps the search icon, found by its drawable name in the screen dump.
        host.tap(host.screen().first { "ic_search_black_24dp" in it }.substringBefore(' '))
        host.type("Search people and channels", login)
        waitFor(title)
        host.tap(title)
        // "Devices" shows once the profile has opened.
        waitFor("Devices")
    }

    /**
     * The instance is closed after the read, so the lambdas return plain values such as Booleans,
     * not Realm objects.
     */
    private fun <T> stored(read: (Realm) -> T): T = Realm.getDefaultInstance().let { realm -> read(realm).also { realm.close() } }

    @Test
    fun j30AContactsProfileShowsNameLoginAndAbout() {
        val login = contact("Lev Tolstoy", "Writes long novels")
        signUp()
        // With a name set, the search result is titled by the name rather than "@login".
        openProfile(login, "Lev Tolstoy")
        val shown = waitFor("Writes long novels")
        assertTrue(shown, "Lev Tolstoy" in shown && "\"$login\"" in shown)
    }

    @Test
    fun j31BlockAndUnblockAContact() {
        val login = contact()
        signUp()
        openProfile(login)
        host.tap("Block")
        waitFor("Unblock")
        // Blocking is stored locally on the contact's Profile, not only shown on screen.
        assertEquals(true, stored { it.where(Profile::class.java).equalTo("login", login).findFirst()!!.blocked })
        host.tap("Unblock")
        waitFor("Block")
        assertEquals(false, stored { it.where(Profile::class.java).equalTo("login", login).findFirst()!!.blocked })
    }

    @Test
    fun ownProfileDevicesListsTheSessions() {
        val login = signUp()
        openProfile(login)
        host.tap("Devices")
        waitFor("End all other sessions")
    }

    @Test
    fun j32VerifyAContactsDeviceByItsFingerprint() {
        // Captures 32 two-digit hex pairs, each but the last followed by a space or newline,
        // inside quotes.
        val fingerprint = Regex("\"((?:[0-9A-F]{2}[ \\n]){31}[0-9A-F]{2})\"")
        val login = newLogin("contact")
        // On the contact's own phone: sign up, open the session list, and tap the ghost button to
        // show this device's fingerprint.
        val theirs = Peer().use { phone ->
            phone.waitFor("Chats", "tap Sign up", "type Login $login", "type Password secret123", "tap Sign up")
            phone.run("tap " + phone.screen.first { "ic_outline_settings_24px" in it }.substringBefore(' '), "tap Security", "tap Sessions")
            phone.waitFor("End all other sessions")
            phone.run("tap " + phone.screen.first { "button ic_ghost" in it }.substringBefore(' '))
            fingerprint.find(phone.screen.joinToString("\n"))!!.groupValues[1]
        }
        signUp()
        openProfile(login)
        host.tap("Devices")
        // Taps the device whose line holds the fingerprint's first 8 characters, three pairs and
        // two spaces such as "0A 1B 2C".
        host.tap(waitFor(theirs.substring(0, 8)).lines().first { theirs.substring(0, 8) in it }.substringBefore(' '))
        // The fingerprint shown here must equal the one read on the contact's phone.
        assertEquals(theirs, fingerprint.find(waitFor("The fingerprint matches"))!!.groupValues[1])
        // Ticking the box marks the device verified in the local store.
        host.tap(host.screen().first { "[ ]" in it }.substringBefore(' '))
        assertEquals(true, stored { it.where(ProfileDevice::class.java).equalTo("login", login).findFirst()!!.isVerified })
    }
}
