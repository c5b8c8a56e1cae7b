package space.pelnerio.core

import android.os.Looper
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.pelnerio.TestServer
import space.pelnerio.ghostly.managers.DialogManager
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.ProfileDevice
import space.pelnerio.ghostly.support.Auth
import java.io.File

/**
 * A message to another account reaches the sender's own second device too (the messaging jobs
 * themselves are tested through the app, in jobs/MessagingTest). Two accounts on stubs/server,
 * both through the app's Connection: one phone at a time is the app's current one (its login and token, device keys and store), and the
 * other's messages wait in the server's queue until it comes back online.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val connection get() = Connection.instance

    @Before
    fun start() = TestServer.start()

    /** One user's phone; [use] makes it the app's current one and brings it online. */
    inner class Phone(val login: String) {
        private val store = RealmConfiguration.Builder().name("$login-${System.nanoTime()}.realm").build()
        private var token: String? = null
        private var deviceKeys: String? = null

        fun use(): Phone {
            settle(400)
            connection.disconnect()
            waitFor("disconnect") { connection.connectionActive.value != true }
            Realm.setDefaultConfiguration(store)
            Auth.login = if (token != null) login else null
            Auth.token = token
            Device.deleteKeysFile()
            deviceKeys?.let { File(app.filesDir, "device.keys").writeText(it) }
            if (token != null) {
                connection.reconnect()
                waitFor("$login online") { connection.connectionActive.value == true }
            }
            return this
        }

        /** Signs up, or with [existing] signs in as a new device of that account. */
        fun signUp(existing: Boolean = false): Phone {
            use()
            var result: Boolean? = null
            if (existing) Authorization.signIn(login, "password1") { result = it }
            else Authorization.signUp(login, "password1") { ok, _ -> result = ok }
            waitFor("sign-in of $login") { result != null }
            assertEquals(true, result)
            token = Auth.token
            deviceKeys = File(app.filesDir, "device.keys").readText()
            return use()
        }

        /** Opens the chat with [peer], as the dialog screen does, until the peer's device keys are known. */
        fun open(peer: Phone) {
            DialogManager.resolveDialog(peer.login)
            waitFor("keys of ${peer.login}") { query { it.where(ProfileDevice::class.java).equalTo("login", peer.login).findAll().size > 0 } }
        }

        fun message(id: String, what: String = "message $id", check: (Message) -> Boolean = { true }): Message = waitFor(what) {
            query { it.where(Message::class.java).equalTo("id", id).findFirst()?.takeIf(check) }
        }

        fun lastFrom(author: String, type: Int): Message = waitFor("a message from $author") {
            query { it.where(Message::class.java).equalTo("author", author).equalTo("type", type).findAll().maxByOrNull { it.time } }
        }
    }

    private fun <T> query(read: (Realm) -> T): T = Realm.getDefaultInstance().let { realm -> read(realm).also { realm.close() } }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun <T> waitFor(what: String, read: () -> T?): T {
        val end = System.currentTimeMillis() + 60000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun user(name: String) = Phone("${name}_${(100000..999999).random()}")

    /** Two accounts, alice with bob's chat open. */
    private fun pair(): Pair<Phone, Phone> {
        val bob = user("bob").signUp()
        val alice = user("alice").signUp()
        alice.open(bob)
        return alice to bob
    }

    private fun sent(alice: Phone, kind: Int): String = alice.lastFrom(alice.login, kind).id.also { id ->
        alice.message(id, "the server's ack") { it.status == Message.waiting }
    }

    @Test
    fun ownSecondDeviceGetsACopy() {
        val (alice, bob) = pair()
        val alice2 = Phone(alice.login).signUp(existing = true)
        alice.use()
        waitFor("the second device's key") { query { it.where(ProfileDevice::class.java).equalTo("login", alice.login).findAll().size > 1 } }
        connection.sendMessage(bob.login, "Also on my other phone")
        val id = sent(alice, Message.text)

        alice2.use()
        val copy = alice2.message(id)
        assertEquals(listOf("Also on my other phone", alice.login, bob.login), listOf(copy.text, copy.author, copy.dialog))
    }
}
