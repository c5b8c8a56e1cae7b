package space.pelnerio

import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.pelnerio.core.Connection
import space.pelnerio.host.Host

/** A job's test: the app started as a phone would (through [host]) against stubs/server. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    protected val host = Host()

    companion object {
        private val run = java.lang.Long.toString(System.currentTimeMillis() % 60_466_176, 36)
        private var count = 0

        /** A login no other test of any run has taken: 5-32 of [a-z0-9_]. */
        fun newLogin(name: String = "user") = "${name}_$run${count++}"

        @JvmStatic
        @BeforeClass
        fun startServer() = TestServer.start()
    }

    /** Each test is a new start of the app, as a new process on the phone: the socket this one opened is closed. */
    @After
    fun closeConnection() = Connection.instance.disconnect()

    protected fun screen() = host.screen().joinToString("\n")

    /** [root] and every view below it, the hidden ones too. */
    protected fun views(root: View = host.activity!!.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Lets the app run until the screen shows [text]; fails with the screen after [ms]. */
    protected fun waitFor(text: String, ms: Long = 15_000): String {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val shown = screen()
            if (text in shown) return shown
            if (System.currentTimeMillis() > end) fail("\"$text\" did not show; the screen:\n$shown")
            host.settle(200)
        }
    }

    /** Signs a new user up from the launcher, as J1 does, and waits for the conversation list. */
    protected fun signUp(login: String = newLogin(), password: String = "secret123"): String {
        host.launch()
        host.tap("Sign up")
        host.type("Login", login)
        host.type("Password", password)
        host.tap("Sign up")
        waitFor("Chats")
        return login
    }
}
