package space.pelnerio.jobs

import org.junit.Assert.assertEquals
import org.junit.Test
import space.pelnerio.JobTest
import space.pelnerio.ghostly.navigation.activities.MessengerActivity
import space.pelnerio.ghostly.support.Auth

/** Account and security jobs (J1-J9). */
class AccountTest : JobTest() {
    @Test
    fun j1SignUpOpensTheMessengerSignedIn() {
        val login = signUp()
        assertEquals(MessengerActivity::class.java, host.activity!!.javaClass)
        assertEquals(login, Auth.login)
    }
}
