/*
 * Calls Crypto's AES, RSA and Signing parts directly, with Robolectric providing the application's
 * cache and files directories.
 */
package space.pelnerio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules every message rests on: the message keys, AES for the text, RSA for its key, the signature. */
@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    @Test
    fun aMessageKeyEncryptsDecryptsAndSignsAndAWrongKeyIsRefused() {
        val keys = Crypto.RSA.generateKeys()
        assertEquals("a recent key pair is kept and reused", keys, Crypto.RSA.generateKeys())

        val text = Crypto.AES.encrypt("Hello, Anna")!!
        // In the round trip, the AES key travels sealed with the RSA public key and is unsealed
        // with the private key before it decrypts the text.
        val sealedKey = Crypto.RSA.encryptMessage(text.key, keys.public)
        val openedKey = Crypto.RSA.decryptMessage(sealedKey, keys.private)
        assertEquals("Hello, Anna", Crypto.AES.decrypt(text.text, openedKey))

        // A private key from an unrelated pair must not give back the original AES key, and AES
        // decryption with another message's key must return null.
        assertNotEquals(text.key, Crypto.RSA.decryptMessage(sealedKey, Crypto.Signing.generateKeys().private))
        assertNull(Crypto.AES.decrypt(text.text, Crypto.AES.encrypt("x")!!.key))

        val signer = Crypto.Signing.generateKeys()
        val signature = Crypto.Signing.sign("Hello, Anna", signer.private)
        assertTrue(Crypto.Signing.verify("Hello, Anna", signature, signer.public))
        // Changing one character of the text, or verifying with a different public key, must each
        // fail.
        assertFalse(Crypto.Signing.verify("Hello, Ann", signature, signer.public))
        assertFalse(Crypto.Signing.verify("Hello, Anna", signature, Crypto.Signing.generateKeys().public))
    }

    @Test
    fun aFileOfOneBlockComesBackAndACutOneLeavesNoFile() {
        val app = RuntimeEnvironment.getApplication()
        val sealed = Crypto.AES.encrypt(File(app.cacheDir, "note.txt").apply { writeText("ten bytes!") })!!
        assertEquals("ten bytes!", Crypto.AES.decrypt(sealed.file, sealed.key, 4, "note.txt")!!.readText())
        // The count is taken before the failing decrypt, so any file that decrypt left in
        // documents would change it.
        val documents = File(app.filesDir, "documents").list()!!.size
        // The copy keeps only the first 24 bytes of the sealed file, and decrypting it must return
        // null.
        val cut = File(app.cacheDir, "cut").apply { writeBytes(sealed.file.readBytes().copyOf(24)) }
        assertNull(Crypto.AES.decrypt(cut, sealed.key, 4, "cut.txt"))
        assertEquals(documents, File(app.filesDir, "documents").list()!!.size)
    }
}
