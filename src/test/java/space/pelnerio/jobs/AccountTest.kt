/*
 * Drives the account and security jobs through the app as a user would, while the server's HTTP
 * API plays whatever happens elsewhere: registering contacts, signing in other phones, ending
 * sessions and checking results. api sends form-encoded parameters, in the body for POST or in the
 * query string otherwise, and parses the reply as one JSON object. otherDevice signs the same
 * login in on a second device so that sessions can be listed or ended. Peer.waitFor drives a
 * second app instance and polls its screen, and tapLine finds icon views by the drawable name in
 * the screen dump. Tests that poll the server give up after 15 seconds and let the host settle
 * between tries.
 */
package space.pelnerio.jobs

import android.hardware.Sensor
import android.hardware.SensorManager
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import space.pelnerio.JobTest
import space.pelnerio.Peer
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.navigation.activities.MessengerActivity
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.ui.DeleteActivity
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.imageio.ImageIO

/** The server's HTTP API, only for what another phone or another user does meanwhile, never for the job itself. */
internal fun api(route: String, vararg params: Pair<String, String>, method: String = "POST"): JsonObject {
    // Only the values are URL-encoded, so "login" to "a b" becomes "login=a+b". Pairs are joined
    // with "&", and no parameters give an empty query.
    val query = params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    // For POST the parameters go into the body. Any other method puts them after "?", so the
    // DELETE in j6 reads security/sessions?token=….
    val c = URL("https://messenger.example/api/$route" + if (method == "POST") "" else "?$query").openConnection() as HttpURLConnection
    c.requestMethod = method
    // doOutput has to be set before the output stream is opened, and the body is the same query
    // string as UTF-8 bytes.
    if (method == "POST") c.apply { doOutput = true }.outputStream.use { it.write(query.toByteArray()) }
    // HttpURLConnection throws from inputStream on an error status, so a failing server reply ends
    // the test here instead of returning a JSON error. A reply that is not a JSON object fails the
    // cast.
    return Parser().parse(StringBuilder(c.inputStream.bufferedReader().readText())) as JsonObject
}

/** Another phone of [login] signs in; its token. */
internal fun otherDevice(login: String, password: String = "secret123", model: String = "Tablet 7") =
        api("security/auth", "login" to login, "password" to password,
                "device" to """{"platform":"android","manufacturer":"Acme","model":"$model"}""").string("token")!!

/** Runs [lines] on the peer, then lets it run until its screen shows [text]. */
internal fun Peer.waitFor(text: String, vararg lines: String): String {
    // When lines are given, their own output is checked first. On a match, the peer's current
    // screen is returned rather than that output.
    if (lines.isNotEmpty() && text in run(*lines).joinToString("\n")) return screen.joinToString("\n")
    // Polls up to 60 times with "wait 500", about 30 seconds of peer time, and returns the output
    // in which the text showed.
    repeat(60) { run("wait 500").joinToString("\n").let { if (text in it) return it } }
    // fail is a Java void method, so Kotlin still needs the return below it even though fail
    // always throws.
    fail("\"$text\" did not show on the peer:\n" + screen.joinToString("\n"))
    return ""
}

/** Account and security jobs (J1-J9). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest : JobTest() {
    /** Taps the view whose screen line names [what] (an icon has no text to tap it by). */
    private fun tapLine(what: String) = host.tap(host.screen().first { what in it }.substringBefore(' '))

    /**
     * Opens settings from the gear icon, then taps each row in order, so "Security", "Password"
     * walks into nested screens. With no rows it stops on the settings screen itself.
     */
    private fun openSettings(vararg rows: String) {
        tapLine("ic_outline_settings_24px")
        rows.forEach { host.tap(it) }
    }

    @Test
    fun j1SignUpOpensTheMessengerSignedIn() {
        // An accelerometer is added before sign-up so the start screen has a sensor to listen to.
        // The final check then shows its listener was removed, not that it was never registered.
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val login = signUp()
        assertEquals(MessengerActivity::class.java, host.activity!!.javaClass)
        assertEquals(login, Auth.login)
        // The start screen's tilt listener went with it.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun j2SignInRefusesAWrongPasswordThenOpensTheMessenger() {
        val login = newLogin()
        // The account exists on the server beforehand, so the app only has to sign in.
        api("security/auth/register", "login" to login, "password" to "secret123")
        host.launch()
        host.tap("Sign in")
        host.type("Login", login)
        host.type("Password", "secret124")
        host.tap("Sign in")
        // A wrong password leaves the sign-in form open, so the same fields can be typed over.
        waitFor("Wrong login or password")
        host.type("Password", "secret123")
        host.tap("Sign in")
        waitFor("Chats")
        assertEquals(login, Auth.login)
    }

    @Test
    fun j3ANewStartGoesStraightToTheMessenger() {
        signUp()
        // Leaving with back and launching again checks that the stored session alone skips the
        // start screen.
        host.back()
        host.launch()
        assertEquals(MessengerActivity::class.java, host.activity!!.javaClass)
        waitFor("Chats")
    }

    @Test
    fun j4ANewPhoneRestoresTheChatsFromTheBackup() {
        val login = signUp()
        val contact = newLogin("contact")
        api("security/auth/register", "login" to contact, "password" to "secret123")
        // A message to a real contact gives the backup some chat content to restore.
        Connection.instance.sendMessage(contact, "kept in the backup")
        openSettings("Data and storage")
        // "[ ]" is the unchecked box in the screen dump. Ticking it asks for the backup password.
        tapLine("[ ]")
        host.type("Password", "backup123")
        host.tap("Create")
        val end = System.currentTimeMillis() + 15_000
        // Polls cloud/information until it reports success, meaning the backup reached the server,
        // for at most 15 seconds.
        while (api("cloud/information", "token" to Auth.token!!)["success"] != true) {
            if (System.currentTimeMillis() > end) fail("no backup on the server")
            host.settle(200)
        }
        // A fresh app instance signs in with the same login and is offered the backup copy. It
        // refuses a wrong backup password, and the right one brings back the message.
        Peer().use { phone ->
            phone.waitFor("backup copy from", "tap Sign in", "type Login $login", "type Password secret123", "tap Sign in")
            phone.waitFor("Wrong login or password", "type Password backup124", "tap Restore")
            phone.waitFor("kept in the backup", "type Password backup123", "tap Restore")
        }
    }

    @Test
    fun j6EndedSessionSignsThisPhoneOutAndWipesIt() {
        val login = signUp()
        // The ending comes from a second device's token, outside this app. The app must notice on
        // its own, show the error, open DeleteActivity and clear the login.
        api("security/sessions", "token" to otherDevice(login), method = "DELETE")
        waitFor("Something went wrong")
        assertEquals(DeleteActivity::class.java, host.activity!!.javaClass)
        assertNull(Auth.login)
    }

    @Test
    fun blockedAndOutdatedAccountsAreToldWhy() {
        signUp()
        // The status is set straight on the connection: 1 expects the blocked screen and 2 the
        // update screen. The launch between them starts a fresh screen for the second status.
        Connection.instance.accountStatus.value = 1
        waitFor("Account blocked")
        host.launch()
        Connection.instance.accountStatus.value = 2
        waitFor("Update required")
    }

    @Test
    fun j7ChangePassword() {
        val login = signUp()
        openSettings("Security", "Password")
        host.type("Password", "secret123")
        host.type("New password", "newpass123")
        host.type("Repeat the new password", "newpass123")
        host.tap("Save")
        waitFor("Sessions")
        // Signing in through the API with the new password proves the server changed it, not just
        // the form.
        assertEquals(true, api("security/auth", "login" to login, "password" to "newpass123")["success"])
    }

    /** The last message covers Save until it hides, as it would for a finger. */
    private fun tapSaveOnceUncovered() {
        // Waits up to 50 settles of 200 ms, about 10 seconds, while a snackbar is on screen, then
        // taps Save whether or not it has gone.
        repeat(50) { if ("snackbar_text" in screen()) host.settle(200) }
        host.tap("Save")
    }

    @Test
    fun changePasswordShowsEachMistake() {
        signUp()
        openSettings("Security", "Password")
        host.type("Password", "secret123")
        // The length rule is checked first, before the repeat field is even filled.
        host.type("New password", "short")
        host.tap("Save")
        waitFor("at least 8 characters")
        host.type("New password", "newpass123")
        host.type("Repeat the new password", "newpass124")
        tapSaveOnceUncovered()
        waitFor("The passwords do not match")
        // The new passwords match now, so only the wrong current password remains, and the server
        // refuses it.
        host.type("Password", "secret124")
        host.type("Repeat the new password", "newpass123")
        tapSaveOnceUncovered()
        waitFor("Wrong login or password")
    }

    @Test
    fun signUpShowsEachRuleAndATakenLogin() {
        val taken = newLogin()
        api("security/auth/register", "login" to taken, "password" to "secret123")
        host.launch()
        host.tap("Sign up")
        // Each row types over the previous values, so exactly one rule fails per row. The
        // short-password row uses a fresh valid login so only the password is at fault.
        for ((login, password, message) in listOf(
                Triple("anna", "secret123", "at least 5 characters"),
                Triple("anna-k", "secret123", "only Latin letters"),
                Triple(newLogin(), "secret1", "at least 8 characters"),
                Triple(taken, "secret123", "already taken"))) {
            host.type("Login", login)
            host.type("Password", password)
            host.tap("Sign up")
            waitFor(message)
        }
    }

    @Test
    fun j8EndOtherSessions() {
        val login = signUp()
        otherDevice(login)
        openSettings("Security", "Sessions")
        waitFor("Tablet 7")
        host.tap("End all other sessions")
        val end = System.currentTimeMillis() + 15_000
        // Polls the sessions screen until the other device's model disappears, at most 15 seconds.
        while ("Tablet 7" in screen()) {
            if (System.currentTimeMillis() > end) fail("the other session stayed")
            host.settle(200)
        }
        waitFor("End all other sessions")
    }

    @Test
    fun j9EditNameAboutAndPhoto() {
        val login = signUp()
        val image = File.createTempFile("photo", ".png")
        // A valid 64×48 PNG with one red pixel, unlike the broken file picked first.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 4, 0xff0000) }, "png", image)
        openSettings()
        tapLine("ic_edit_black_24dp")
        host.type("Name", "Anna Karenina")
        host.type("About", "Reads on trains")
        host.tap("Edit")
        // Answers the prompt that follows Edit with yes, so the picker opens.
        host.answer(true)
        // A text file with a .png name makes the photo change fail with the connection message,
        // and the form stays usable.
        host.pick(File.createTempFile("broken", ".png").apply { writeText("not an image") })
        waitFor("Something went wrong. Check your connection and try again.")
        host.tap("Edit")
        host.pick(image)
        val end = System.currentTimeMillis() + 15_000
        // The server's photo path starts with "p/" once the picked image is stored, so the loop
        // waits for that before saving.
        while (!profile(login).string("photo")!!.startsWith("p/")) {
            if (System.currentTimeMillis() > end) fail("the photo did not reach the server")
            host.settle(200)
        }
        host.tap("Save changes")
        waitFor("Changes saved")
        // After saving, the settings screen ("Night mode") returns and shows the new name.
        waitFor("Night mode")
        waitFor("Anna Karenina")
        assertEquals("Reads on trains", profile(login).string("about"))
    }

    /**
     * Takes the first search result for the login, so the login must be the first profile the
     * search returns.
     */
    private fun profile(login: String) =
            (api("search", "token" to Auth.token!!, "query" to login)["profiles"] as JsonArray<*>).first() as JsonObject
}
