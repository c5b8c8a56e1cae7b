package space.pelnerio.core

import android.util.Base64
import android.util.Log

import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import space.pelnerio.ghostly.App

/**
 * The device's own RSA key pair (the identity key that signs message keys and messages). It is
 * kept in the keys file in the app's files directory: the X.509 public key on the first line and
 * the PKCS#8 private key on the second, both Base64 without line breaks.
 */
object Device {
    private const val keysFileName = "device.keys"

    private var keys: KeyPair? = null

    private val keysFile: File?
        get() = App.context?.filesDir?.let { File(it, keysFileName) }

    /**
     * Keeps the pair that is already stored; only a missing or unreadable file gets a new pair.
     */
    @Synchronized
    fun generateKeysFile() {
        if (load() != null) return
        val file = keysFile ?: return
        val pair = Crypto.Signing.generateKeys()
        file.writeText(
            Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP) + "\n" +
                    Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP)
        )
        keys = pair
    }

    @Synchronized
    fun deleteKeysFile() {
        keys = null
        keysFile?.delete()
    }

    val publicKey: PublicKey? get() = load()?.public

    /**
     * The public key as the server stores it and as it comes back in the devices list (Base64.DEFAULT,
     * with line breaks), so it compares equal to the own device's ProfileDevice.publicKey.
     */
    val encodedPublicKey: String?
        get() = publicKey?.let { Base64.encodeToString(it.encoded, Base64.DEFAULT) }

    val privateKey: PrivateKey?
        @JvmName("privateKey") get() = load()?.private

    fun getPrivateKey(): PrivateKey? = privateKey

    /**
     * SHA-256 of the encoded public key, 64 hex characters: the hash other devices compute from
     * this device's published key. Empty while there is no key.
     */
    val fingerprint: String
        get() = encodedPublicKey?.let { Crypto.Hashing.sha256(it) } ?: ""

    @Synchronized
    private fun load(): KeyPair? {
        keys?.let { return it }
        val file = keysFile ?: return null
        if (!file.exists()) return null
        return try {
            val lines = file.readLines()
            val factory = KeyFactory.getInstance("RSA")
            KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.decode(lines[0], Base64.NO_WRAP))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(lines[1], Base64.NO_WRAP)))
            ).also { keys = it }
        } catch (e: Exception) {
            Log.d("Device.load", e.toString())
            null
        }
    }
}
