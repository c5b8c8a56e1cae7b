/*
 * Fetches encrypted photo attachments and stores their decrypted local path on the message's Photo
 * body. downloadPhoto checks the shared in-flight list, works on a background thread with its own
 * Realm, and downloads to a cache file. It decrypts that file with the photo's key, then either
 * records the path or reports the message as broken.
 */
package space.pelnerio.ghostly.managers

import android.content.Context
import android.util.Log
import com.github.kittinunf.fuel.httpDownload
import io.realm.Realm
import org.jetbrains.anko.doAsync
import space.pelnerio.core.Connection
import space.pelnerio.core.Crypto
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Photo
import java.io.File

object DownloadManager {

    /**
     * Ids of downloads in progress, shared across threads; every access is synchronized on the
     * list itself.
     */
    private val listOfDownload = arrayListOf<String>()

    fun downloadPhoto(id: String, context: Context) {
        // A second call for an id that is still downloading returns at once, so each photo is
        // fetched only once at a time.
        synchronized(listOfDownload) {
            if (listOfDownload.contains(id)) return

            listOfDownload.add(id)
        }
        doAsync {
            val db = Realm.getDefaultInstance()

            try {
                val message = db.where(Message::class.java).equalTo("id", id).findFirst()

                (message?.body as? Photo)?.let {
                    // Photos that already have a local file are skipped.
                    if (it.localUri.isEmpty()) {
                        // The millisecond timestamp keeps temporary file names apart for downloads
                        // that run at the same time.
                        val temp = File(context.cacheDir, "encrypted_image_" + System.currentTimeMillis())

                        val (_, _, result) =
                                "https://files.example/storage/${it.originalUri}"
                                        .httpDownload()
                                        .fileDestination { _, _ -> temp }
                                        .responseString()

                        // A download error is only logged; whether the photo counts as good is
                        // decided by decryption below.
                        result.component2()?.let {
                            Log.d("apiError", it.message ?: it.exception.toString())
                        }

                        val decrypted = Crypto.AES.decrypt(temp, it.key)
                        // On success the photo's localUri is set to the decrypted file's path. On
                        // failure the message is sent to Connection with the broken status.
                        if (decrypted != null) {
                            db.executeTransaction { _ ->
                                message.type = message.type
                                it.localUri = decrypted.path
                            }
                        } else {
                            Connection.getInstance().updateStatus(id, message.author, Message.broken)
                        }
                        // The encrypted temporary file is removed in both cases.
                        temp.delete()
                    }
                }
            } catch (e: Exception) {
                Log.d("downloadFile", e.toString())
            }

            db.close()
            // The id is released only after all work is done, so a later call can retry a failed
            // or skipped download.
            synchronized(listOfDownload) { listOfDownload.remove(id) }
        }
    }

}
