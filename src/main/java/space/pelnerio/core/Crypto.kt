/*
 * Wraps the JCA and Android Base64 primitives used to hash, encrypt, decrypt and sign app data,
 * grouped into nested objects that share one UTF-8 charset. RSA keys are stored in Realm as
 * KeyStorage rows and are reused while recent; messages are encrypted with RSA-OAEP or passed
 * through when the key is "0". AES text and file ciphertexts are laid out as a 16-byte IV followed
 * by CBC output, so each decrypt method splits off that prefix first. Most methods catch every
 * exception, log it and return "", null or false, so callers must check the return value rather
 * than expect a throw.
 */
package space.pelnerio.core

import android.content.Context
import android.util.Base64
import android.util.Log
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.model.KeyStorage
import space.pelnerio.ghostly.model.Message

@Suppress("FunctionName", "ClassName")
object Crypto {
    /**
     * Used for every String/ByteArray conversion in this object, so Base64 keys and plaintexts
     * round-trip the same way on every device.
     */
    private val charset = Charset.forName("UTF-8")

    object Hashing {
        // Returns the digest as 64 uppercase hex characters, two per digest byte, high nibble
        // first.
        fun sha256(input: String): String {
            val HEX_CHARS = "0123456789ABCDEF"
            val bytes = MessageDigest
                .getInstance("SHA-256")
                .digest(input.toByteArray())
            val result = StringBuilder(bytes.size * 2)

            // Bytes are signed, so for 0xAB, i is -85; i shr 4 is -6, and masking with 0x0f gives
            // 10 ('A'), while i and 0x0f gives 11 ('B').
            bytes.forEach {
                val i = it.toInt()
                result.append(HEX_CHARS[i shr 4 and 0x0f])
                result.append(HEX_CHARS[i and 0x0f])
            }

            return result.toString()
        }

        // Inverse of the hex output above, accepting either case: "0aFF" becomes [0x0a, 0xFF]. The
        // input must have an even length, or s[i + 1] goes past the end and throws.
        fun hexStringToByteArray(s: String): ByteArray {
            val len = s.length
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
                i += 2
            }
            return data
        }
    }

    /**
     * RSA keys are exchanged as Base64 strings: X.509 encoding for the public key and PKCS#8 for
     * the private key, matching getPublicKey and getPrivateKey.
     */
    object RSA {
        data class Keys(
            val public: String,
            val private: String
        )

        /**
         * Both ages are subtracted from Connection.date(), so they must use the same unit as that
         * value and as the stored created field.
         */
        const val keyLifetime = 259200
        const val recentKeyTime = 21600

        private const val algorithm = "RSA"
        /**
         * OAEP with SHA-256 on a 2048-bit key fits at most 256 - 2*32 - 2 = 190 plaintext bytes,
         * so longer messages make doFinal throw and encrypt return "".
         */
        private const val cipherAlgorithm = "RSA/ECB/OAEPwithSHA-256andMGF1Padding"
        private const val lengthOfTextBlock = 120
        private const val lengthOfEncryptedBlock = 349

        /**
         * Reuses any stored pair created within recentKeyTime; otherwise it makes a new 2048-bit
         * pair, stores it and prunes expired rows in the same transaction.
         */
        fun generateKeys(): Keys {
            val realm = Realm.getDefaultInstance()
            // findFirst takes whichever recent row Realm returns first, with no ordering applied.
            val keys = realm.where(KeyStorage::class.java)
                .greaterThan("created", Connection.date() - recentKeyTime)
                .findFirst()

            if (keys == null) {
                val keyPair = KeyPairGenerator.getInstance(algorithm).apply {
                    initialize(2048)
                }.genKeyPair()

                realm.executeTransaction {
                    // The id is the first 6 hex characters of the SHA-256 of the trimmed Base64
                    // public key; trim only removes the trailing newline that Base64.DEFAULT adds.
                    realm.insert(
                        KeyStorage(
                            id = Base64.encodeToString(
                                keyPair.public.encoded,
                                Base64.DEFAULT
                            ).trim()
                                .let { Hashing.sha256(it) }
                                .substring(0, 6),
                            publicKey = Base64.encodeToString(
                                keyPair.public.encoded,
                                Base64.DEFAULT
                            ),
                            secretKey = Base64.encodeToString(
                                keyPair.private.encoded,
                                Base64.DEFAULT
                            ),
                            created = Connection.date()
                        )
                    )
                    // Drop stored keys older than their lifetime
                    realm.where(KeyStorage::class.java)
                        .lessThan("created", Connection.date() - keyLifetime)
                        .findAll()
                        .deleteAllFromRealm()
                }
                // The realm is closed before returning on both paths; the stored row's fields are
                // not read after that point.
                realm.close()

                return Keys(
                    Base64.encodeToString(
                        keyPair.public.encoded,
                        Base64.DEFAULT
                    ),
                    Base64.encodeToString(
                        keyPair.private.encoded,
                        Base64.DEFAULT
                    )
                )
            } else {
                // Fields are copied into a plain Keys before close, because a managed Realm object
                // cannot be read once its realm is closed.
                val result = Keys(keys.publicKey, keys.secretKey)
                realm.close()
                return result
            }
        }

        /**
         * Chooses by key type: the literal "0" returns the text as is, a String is parsed as a
         * Base64 X.509 key, and anything else, including null, gives "".
         */
        fun encryptMessage(text: String, key: Any?): String = when {
            key == "0" -> text
            key is String -> encrypt(text, key)
            key is PublicKey -> encrypt(text, key)
            else -> ""
        }

        /**
         * Mirrors encryptMessage: "0" passes the text through, and a String key must be Base64
         * PKCS#8.
         */
        fun decryptMessage(text: String, key: Any?): String = when {
            key == "0" -> text
            key is String -> decrypt(text, key)
            key is PrivateKey -> decrypt(text, key)
            else -> ""
        }

        /**
         * Any failure, such as a bad key string or plaintext too long for OAEP, is logged and
         * turned into "".
         */
        private fun encrypt(text: String, key: String) = try {
            val bytes = text.toByteArray(charset)
            val publicKey = getPublicKey(Base64.decode(key.toByteArray(charset), Base64.DEFAULT))
            val cipher = Cipher.getInstance(cipherAlgorithm)
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            Base64.encodeToString(cipher.doFinal(bytes), Base64.DEFAULT)
        } catch (e: Exception) {
            Log.d("Crypto", e.toString())
            ""
        }

        private fun encrypt(text: String, publicKey: PublicKey) = try {
            val bytes = text.toByteArray(charset)
            val cipher = Cipher.getInstance(cipherAlgorithm)
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            Base64.encodeToString(cipher.doFinal(bytes), Base64.DEFAULT)
        } catch (e: Exception) {
            Log.d("Crypto", e.toString())
            ""
        }

        /**
         * Input is the Base64 output of encrypt; a wrong key or a corrupted text both end as "".
         */
        private fun decrypt(text: String, key: String) = try {
            val encrypted = Base64.decode(text, Base64.DEFAULT)

            val privateKey = getPrivateKey(Base64.decode(key.toByteArray(charset), Base64.DEFAULT))
            val cipher = Cipher.getInstance(cipherAlgorithm)
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            String(cipher.doFinal(encrypted), charset)
        } catch (e: Exception) {
            Log.d("Crypto", e.toString())
            ""
        }

        private fun decrypt(text: String, privateKey: PrivateKey) = try {
            val encrypted = Base64.decode(text, Base64.DEFAULT)

            val cipher = Cipher.getInstance(cipherAlgorithm)
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            String(cipher.doFinal(encrypted), charset)
        } catch (e: Exception) {
            Log.d("Crypto", e.toString())
            ""
        }

        /**
         * Used inside try blocks, so these declared exceptions end as the caller's "" result.
         */
        @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        private fun getPrivateKey(keyBytes: ByteArray): PrivateKey {
            val keySpec = PKCS8EncodedKeySpec(keyBytes)
            return KeyFactory.getInstance("RSA").generatePrivate(keySpec)
        }

        @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        private fun getPublicKey(keyBytes: ByteArray): PublicKey {
            val keySpec = X509EncodedKeySpec(keyBytes)
            return KeyFactory.getInstance("RSA").generatePublic(keySpec)
        }
    }

    /**
     * Every AES ciphertext here, text or file, begins with its 16-byte random IV, followed by the
     * CBC output with PKCS7 padding.
     */
    object AES {
        private const val algorithm = "AES/CBC/PKCS7Padding"
        private const val ivLength = 16

        /**
         * key holds the Base64 form of the raw AES key bytes, which convertToKey can turn back
         * into a SecretKey.
         */
        data class EncryptedFile(val file: File, val key: String)

        data class EncryptedText(val text: String, val key: String)

        /**
         * A fresh IV is made for each encryption, so the same plaintext and key never give the
         * same ciphertext.
         */
        fun generateInitializationVector(): IvParameterSpec {
            return IvParameterSpec(SecureRandom().generateSeed(ivLength))
        }

        /**
         * Makes a random 256-bit key, whose Base64 form is what the encrypt methods hand back.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun generateKey(): SecretKey {
            return KeyGenerator.getInstance("AES").apply {
                init(256)
            }.generateKey()
        }

        /**
         * Wraps decoded bytes as an AES key without checking them; a wrong length only fails
         * later, at Cipher.init.
         */
        fun convertToKey(input: String): SecretKey {
            return SecretKeySpec(Base64.decode(input.toByteArray(charset), Base64.DEFAULT), "AES")
        }

        /**
         * Reads the whole source file into memory, writes the IV and then the ciphertext to a new
         * cache file, and returns it with the key. A null encryptionKey means a new key is
         * generated.
         */
        fun encrypt(file: File, encryptionKey: SecretKey? = null): EncryptedFile? = try {
            val key = encryptionKey ?: generateKey()
            val iv = generateInitializationVector()

            // The name is derived from Connection.dateMs(), so two calls in the same millisecond
            // target the same file.
            val encryptedFile = File(App.context?.cacheDir, "ghostly${Connection.dateMs()}.encrypted")
            encryptedFile.createNewFile()

            val cipher = Cipher.getInstance(algorithm).apply {
                init(Cipher.ENCRYPT_MODE, key, iv)
            }

            FileOutputStream(encryptedFile).use {
                it.write(iv.iv)
                it.write(cipher.doFinal(file.readBytes()))
                it.flush()
            }

            EncryptedFile(encryptedFile, Base64.encodeToString(key.encoded, Base64.DEFAULT))
        } catch (e: Exception) {
            Log.d("AES.Encrypt", e.toString())
            null
        }

        /**
         * Writes the plaintext under filesDir in a subfolder chosen by type, and returns the new
         * file, or null after any failure, which is logged.
         */
        fun decrypt(file: File, key: String, type: Int = 1, name: String? = null): File? = try {
            val extension = "decrypted"
            val imageExtension = "jpg"
            val voiceExtension = "mp4"

            val imagesDir = "images"
            val voiceDir = "voice"
            val documentsDir = "documents"

            // Photo and voice names get fixed extensions; documents keep the given name behind a
            // timestamp, such as "1700x report.pdf" without the space; other types use a
            // "default." name.
            val fileName = if (type == Message.photo) "img_${Connection.dateMs()}.$imageExtension" else if (type == Message.voice) "voice_${Connection.dateMs()}.$voiceExtension" else if (type == Message.document) "${Connection.dateMs()}x$name" else "default.${Connection.dateMs()}.$extension"
            val subDirPath = if (type == Message.photo) imagesDir else if (type == Message.voice) voiceDir else if (type == Message.document) documentsDir else "raw"
            val dir = File(App.context?.filesDir, subDirPath)
            if (!dir.isDirectory || !dir.exists()) {
                dir.mkdirs()
            }
            val decryptedFile = File(dir.path, fileName)
            // Rejects any name that would resolve outside dir, such as one holding "../"; the
            // throw is caught below and the method returns null.
            if (!decryptedFile.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                throw IllegalArgumentException("Invalid file name: $name")
            }
            decryptedFile.createNewFile()

            val input = BufferedInputStream(file.inputStream())
            val output = BufferedOutputStream(decryptedFile.outputStream())
            try {
                // The file starts with the IV, followed by the ciphertext
                val ivParameterSpec = ByteArray(ivLength)
                // Consumes the IV prefix, so the loop below reads only ciphertext.
                input.read(ivParameterSpec)

                val cipher = Cipher.getInstance(algorithm).apply {
                    init(Cipher.DECRYPT_MODE, convertToKey(key), IvParameterSpec(ivParameterSpec))
                }

                val buffer = ByteArray(4 * 1_024)
                // left counts the ciphertext bytes still expected; with a 16 + 5000 byte file, the
                // reads are 4096 then 904, left falls to 0, and the next read returns -1.
                var left = file.length() - ivLength

                var read = input.read(buffer)
                while (read > 0) {
                    // Caps a read to the bytes still expected, so nothing past the computed
                    // ciphertext length reaches the cipher.
                    val needToRead = if (read >= left) left.toInt() else read
                    if (needToRead > 0) {
                        cipher.update(buffer, 0, needToRead)?.let { output.write(it) }
                    } else {
                        break
                    }
                    left -= read
                    read = input.read(buffer)
                }

                // doFinal removes the padding and throws on a wrong key or a damaged tail, which
                // lands in the cleanup catch below.
                output.write(cipher.doFinal())
            } catch (e: Exception) {
                // Neither stream stays open, and no partly written file is left behind.
                input.close()
                output.close()
                decryptedFile.delete()
                throw e
            }

            // Reached only on success; the failure path above closes both streams itself before
            // rethrowing.
            input.close()
            output.flush()
            output.close()

            decryptedFile
        } catch (e: Exception) {
            // Logs the failure and returns null in place of a file.
            Log.d("AES.Decrypt", e.toString())
            null
        }

        /**
         * Empty text with a key returns that key unchanged and no ciphertext; a null or blank key
         * makes a new key; otherwise the Base64 key is decoded and used.
         */
        fun encrypt(text: String, key: String?): EncryptedText? = try {
            if (text.isEmpty() && !key.isNullOrBlank()) EncryptedText("", key)
            else if (key.isNullOrBlank()) encrypt(text)
            else encrypt(text, convertToKey(key))
        } catch (e: Exception) {
            Log.d("e", e.toString())
            null
        }

        /**
         * Empty text is not encrypted: it yields "" with a newly generated key.
         */
        fun encrypt(text: String, encryptionKey: SecretKey? = null): EncryptedText? = try {
            if (text.isEmpty())
                EncryptedText("", Base64.encodeToString(generateKey().encoded, Base64.DEFAULT))
            else
                encrypt(text.toByteArray(charset), encryptionKey)
        } catch (e: Exception) {
            Log.d("e", e.toString())
            null
        }

        /**
         * For 5 plaintext bytes, padding gives 16 bytes of ciphertext, the IV adds 16, and the 32
         * bytes encode to 44 Base64 characters plus a newline.
         */
        fun encrypt(byteArray: ByteArray, encryptionKey: SecretKey? = null): EncryptedText? = try {
            val key = encryptionKey ?: generateKey()
            val iv = generateInitializationVector()

            val cipher = Cipher.getInstance(algorithm).apply {
                init(Cipher.ENCRYPT_MODE, key, iv)
            }

            val encrypted = cipher.doFinal(byteArray)
            // Builds the IV-then-ciphertext layout that decrypt and decryptByteArray split apart.
            val encryptedWithIV = ByteArray(encrypted.size + iv.iv.size)
            System.arraycopy(iv.iv, 0, encryptedWithIV, 0, iv.iv.size)
            System.arraycopy(encrypted, 0, encryptedWithIV, iv.iv.size, encrypted.size)

            EncryptedText(
                Base64.encodeToString(encryptedWithIV, Base64.DEFAULT),
                Base64.encodeToString(key.encoded, Base64.DEFAULT)
            )
        } catch (e: Exception) {
            Log.d("e", e.toString())
            null
        }

        /**
         * Empty input gives "" without touching the key; input shorter than 16 bytes makes
         * arraycopy throw, so the result is null.
         */
        fun decrypt(text: String, key: String): String? = try {
            if (text.isEmpty())
                ""
            else {
                val iv = ByteArray(ivLength)
                val encodedText = Base64.decode(text.toByteArray(charset), Base64.DEFAULT)
                System.arraycopy(encodedText, 0, iv, 0, iv.size)

                val cipher = Cipher.getInstance(algorithm).apply {
                    init(Cipher.DECRYPT_MODE, convertToKey(key), IvParameterSpec(iv))
                }

                val textWithoutIV = ByteArray(encodedText.size - iv.size)
                System.arraycopy(encodedText, iv.size, textWithoutIV, 0, textWithoutIV.size)
                // The bytes are decoded with the platform default charset, not the charset field.
                String(cipher.doFinal(textWithoutIV))
            }
        } catch (e: Exception) {
            Log.d("decrypt", e.toString())
            null
        }

        /**
         * Same layout and checks as decrypt, but returns raw bytes, and null for empty input.
         */
        fun decryptByteArray(text: String, key: String): ByteArray? = try {
            if (text.isEmpty())
                null
            else {
                val iv = ByteArray(ivLength)
                val encodedText = Base64.decode(text.toByteArray(charset), Base64.DEFAULT)
                System.arraycopy(encodedText, 0, iv, 0, iv.size)

                val cipher = Cipher.getInstance(algorithm).apply {
                    init(Cipher.DECRYPT_MODE, convertToKey(key), IvParameterSpec(iv))
                }

                val textWithoutIV = ByteArray(encodedText.size - iv.size)
                System.arraycopy(encodedText, iv.size, textWithoutIV, 0, textWithoutIV.size)
                cipher.doFinal(textWithoutIV)
            }
        } catch (e: Exception) {
            Log.d("decrypt", e.toString())
            null
        }

        /**
         * Copies a file into filesDir: names ending in ".mp4", in any case, go to "voice", and
         * everything else goes to "images" with a jpg name.
         */
        fun copyToStorage(file: File): String? {
            try {
                val imageExtension = "jpg"
                val voiceExtension = "mp4"
                val imagesDir = "images"
                val voiceDir = "voice"
                val fileName = if (file.path.endsWith(".mp4", true)) "voice_${Connection.dateMs()}.$voiceExtension" else "img_${Connection.dateMs()}.$imageExtension"
                val subDirPath = if (file.path.endsWith(".mp4", true)) voiceDir else imagesDir

                val dir = File(App.context?.filesDir, subDirPath)
                if (!dir.isDirectory || !dir.exists()) {
                    dir.mkdirs()
                }

                val dest = File(dir.path, fileName)

                dest.createNewFile()
                val fis = FileInputStream(file)
                val fos = FileOutputStream(dest)
                val buffer = ByteArray(1024)
                var length: Int
                // Copies in 1 KB chunks and stops at the first read that returns 0 or -1.
                do {
                    length = fis.read(buffer)
                    if (length > 0) {
                        fos.write(buffer, 0, length)
                    }
                } while (length > 0)

                fis.close()
                fos.flush()
                fos.close()

                return dest.path
            } catch (e: Exception) {
                // Any failure returns null without logging.
                return null
            }
        }

        /**
         * Runs on a background thread and always calls back on the UI thread: with the encrypted
         * file and Base64 key, or with (null, null) after any failure.
         */
        fun encryptDocument(file: File, context: Context, callback: (File?, String?) -> Unit) {
            doAsync {
                try {
                    val key = generateKey()
                    val iv = generateInitializationVector()

                    val cipher = Cipher.getInstance(algorithm).apply {
                        init(Cipher.ENCRYPT_MODE, key, iv)
                    }

                    // The cache file takes the source's name, so an earlier output of the same
                    // name is deleted and replaced.
                    val encrypted = File(context.cacheDir, file.name)

                    if (encrypted.exists()) {
                        encrypted.delete()
                    }
                    encrypted.createNewFile()

                    val buffer = ByteArray(4 * 1_024)
                    val input = BufferedInputStream(file.inputStream())
                    val output = BufferedOutputStream(encrypted.outputStream())

                    try {
                        // The same IV-first layout as encrypt(file), so decrypt(file, key) can
                        // read the result.
                        output.write(iv.iv)

                        var read = input.read(buffer)
                        // Streams in 4 KB blocks, so large documents are never fully loaded into
                        // memory.
                        while (read != -1) {
                            cipher.update(buffer, 0, read)?.let { output.write(it) }
                            read = input.read(buffer)
                        }

                        output.write(cipher.doFinal())
                    } catch (e: Exception) {
                        input.close()
                        output.close()
                        throw e
                    }

                    input.close()
                    output.close()

                    uiThread {
                        callback(encrypted, Base64.encodeToString(key.encoded, Base64.DEFAULT))
                    }
                } catch (e: Exception) {
                    Log.d("encryptDocument", e.toString())

                    uiThread {
                        callback(null, null)
                    }
                }
            }
        }
    }

    object Signing {
        /**
         * Signatures are SHA-512 with RSA PKCS#1 v1.5, Base64-encoded for transport.
         */
        const val algorithm = "SHA512withRSA"

        fun generateKeys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply {
            initialize(2048, SecureRandom())
        }.generateKeyPair()

        /**
         * Unlike the other helpers, it does not catch exceptions; a bad key or an unavailable
         * algorithm throws to the caller.
         */
        fun sign(text: String, key: PrivateKey): String {
            val sig = Signature.getInstance(algorithm)
            sig.initSign(key)
            sig.update(text.toByteArray(charset))
            return Base64.encodeToString(sig.sign(), Base64.DEFAULT)
        }

        /**
         * Parses key as a Base64 X.509 public key; any parse or verify error is logged and gives
         * false.
         */
        fun verify(text: String, signature: String, key: String) = try {
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(Base64.decode(key.toByteArray(charset), Base64.DEFAULT))
            )
            verify(text, signature, publicKey)
        } catch (e: Exception) {
            Log.d("verifyError", e.toString())
            false
        }

        fun verify(text: String, signature: String, key: PublicKey) = try {
            val sig = Signature.getInstance(algorithm)
            sig.initVerify(key)
            sig.update(text.toByteArray(charset))
            // Returns false for a well-formed signature that does not match; malformed Base64 or a
            // signature of the wrong length lands in the catch and also gives false.
            sig.verify(Base64.decode(signature.toByteArray(charset), Base64.DEFAULT))
        } catch (e: Exception) {
            Log.d("verifyError", e.toString())
            false
        }
    }
}
