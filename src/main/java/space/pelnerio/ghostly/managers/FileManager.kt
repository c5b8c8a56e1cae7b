/*
 * Manages the files attached to messages. It copies picked content into app-private storage under
 * a size cap. It downloads encrypted documents and photos, decrypts them and records the local
 * path in Realm, and it encrypts and uploads local documents, then stores the returned source and
 * key and sends the message. Transfers that are running are kept in per-id maps, so a repeated
 * call for the same id is ignored until that transfer ends. Their progress is kept in progressMap
 * and pushed to the registered listeners. Each call opens its own Realm instance; a running
 * document download keeps its instance open until the response arrives.
 */
package space.pelnerio.ghostly.managers

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.httpDownload
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread
import space.pelnerio.core.Connection
import space.pelnerio.core.Crypto
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.model.Document
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Photo
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.SerializationUtils

object FileManager {

    /**
     * Name of the subdirectory of context.filesDir where copyFile writes its copies.
     */
    private const val filesDir = "documents"
    /**
     * Size cap in bytes: 32 × 1024 × 1024 = 33,554,432; copyFile deletes and rejects any copy
     * larger than this.
     */
    const val fileLimit = 1024 * 1024 * 32L

    /**
     * Returns the named subdirectory of the app's internal files dir, creating it and its parents
     * when absent; the result of mkdirs is not checked.
     */
    private fun createFilesDir(name: String, context: Context): File {
        val dir = File(context.filesDir, name)
        if (!dir.isDirectory || !dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * For content URIs this takes DISPLAY_NAME from the first row of a resolver query. Otherwise,
     * or when that gives null, it falls back to the last segment of uri.path, e.g.
     * "/a/b/report.pdf" gives "report.pdf". It returns null only when both ways give nothing.
     */
    private fun getFileName(uri: Uri, context: Context): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            result = cursor?.use {
                // An empty cursor yields null, which sends control to the path fallback below.
                if (it.moveToFirst()) it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)) else null
            }
        }
        if (result == null) {
            result = uri.path
            result?.let {
                val cut = it.lastIndexOf('/')
                result = if (cut != -1) it.substring(cut + 1) else it
            }
        }
        return result
    }

    /**
     * Listener for file transfer progress.
     */
    interface FileManagerListener {
        /**
         * percent is a fraction from 0 to 1 (readBytes / totalBytes), not 0 to 100; type is UPLOAD
         * or DOWNLOAD.
         */
        fun onFileProgressUpdate(id: String, type: Int, percent: Float)
    }

    private val listeners = ArrayList<FileManagerListener>()
    /**
     * Last known fraction per message id; the entry is removed when a transfer finishes or is
     * interrupted, so getProgress then reports 0.
     */
    private val progressMap = HashMap<String, Float>()

    /**
     * Codes passed as the type argument of onFileProgressUpdate.
     */
    const val UPLOAD = 0x1
    const val DOWNLOAD = 0x2
    const val CANCEL = 0x3

    /**
     * In-flight requests per message id; an id's presence blocks a duplicate download or upload,
     * and the interrupt and response handlers remove it.
     */
    private val documentDownloadList = HashMap<String, CancellableRequest>()
    private val documentUploadList = HashMap<String, CancellableRequest>()
    /**
     * Ids of photos being fetched; access is synchronized because downloadPhoto works on a
     * background thread.
     */
    private val listOfDownload = arrayListOf<String>()

    /**
     * Adds a file progress listener.
     *
     * @param listener the [FileManagerListener] to add
     */
    fun addListener(listener: FileManagerListener) {
        // The contains check keeps each listener at most once, so it gets one callback per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Takes the text after the last dot as the extension, e.g. "a/report.final.pdf" gives "pdf";
     * trailing empty pieces are dropped first, so "doc." gives "doc". A string with no dot is used
     * whole.
     */
    internal fun getMimeType(url: String): String? {
        val extension = url.split(Regex("\\.")).dropLastWhile { it.isEmpty() }.last()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Copies the content behind uri into the documents dir as "<ms>x<display name>" and returns
     * the copy. It returns null for null arguments, a stream that can't be opened, or a copy over
     * fileLimit.
     */
    fun copyFile(uri: Uri?, context: Context?): File? {
        uri ?: return null
        context ?: return null
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        val filename = getFileName(uri, context) ?: "undefined"
        val file = File(createFilesDir(FileManager.filesDir, context), Connection.dateMs().toString() + "x" + filename)
        // A leftover file with the same name is removed so the copy starts empty.
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        val fos = FileOutputStream(file)
        // The whole stream is copied before the size check, so an oversized source is written in
        // full and then deleted.
        inputStream.copyTo(fos)
        inputStream.close()
        fos.close()
        // A copy of exactly fileLimit bytes is still accepted.
        if (file.length() <= FileManager.fileLimit) {
            return file
        }
        file.delete()
        return null
    }

    /**
     * Starts an asynchronous download for a document message with no local copy. The encrypted
     * bytes go to a cache file, which is decrypted with the document's key. The Realm record then
     * gets the new path and size, and listeners get DOWNLOAD progress.
     */
    fun downloadDocument(id: String?, context: Context?) {
        id ?: return
        context ?: return
        // A registered request for this id means a download is already running.
        if (documentDownloadList.containsKey(id)) {
            return
        }
        val db = Realm.getDefaultInstance()
        try {
            val message = db.where(Message::class.java).equalTo("id", id).findFirst()
            if (message != null && message.isDocument) {
                val document = message.body as Document
                if (document.localUri.isBlank()) {
                    // The millisecond time plus a random suffix keeps cache names of concurrent
                    // downloads apart.
                    val file = File(context.cacheDir,"doc-" + Connection.dateMs() + "-" + (Math.random() * 10000))
                    val request = Fuel.download("https://storage-host.example/storage/" + document.originalUri)
                        .fileDestination { response, url -> file }
                        .progress { readBytes, totalBytes ->
                            context.runOnUiThread {
                                // E.g. 512 of 2048 bytes read gives 0.25.
                                val percent = readBytes.toFloat()/totalBytes
                                progressMap.put(id, percent)
                                listeners.forEach { it.onFileProgressUpdate(id, FileManager.DOWNLOAD, percent) }
                            }
                        }.interrupt {
                            // The interrupt cleanup mirrors the response cleanup, so a cancelled
                            // download leaves neither a cache file nor a progress entry.
                            if (file.exists()) {
                                file.delete()
                            }
                            documentDownloadList.remove(id)
                            progressMap.remove(id)
                        }.response { result ->
                            val (_, error) = result
                            if (error == null) {
                                try {
                                    // Decryption writes a separate plaintext file; the encrypted
                                    // cache file is deleted below whether or not this succeeds.
                                    val newFile = Crypto.AES.decrypt(file, document.key, Message.document, document.name)
                                    if (newFile != null) {
                                        db.executeTransaction {
                                            // Writes message.type back to itself inside the
                                            // transaction, so the message itself is written along
                                            // with its document.
                                            message.type = message.type
                                            document.expire = -1
                                            document.localUri = newFile.path
                                            document.size = newFile.length()
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.d("updateDocument", e.toString())
                                }
                            }
                            documentDownloadList.remove(id)
                            progressMap.remove(id)
                            if (file.exists()) {
                                file.delete()
                            }
                            // db stays open for the whole request because message and document are
                            // live Realm objects used in this callback.
                            db.close()
                        }
                    // Registered once built; the duplicate check above and the cleanup handlers
                    // rely on this entry.
                    documentDownloadList[id] = request
                }
            }
        } catch (e: Exception) {
            Log.d("downloadDocument", e.toString())
        }
        // With a download under way, its response (on this, the main thread) still writes through
        // db and closes it.
        if (!documentDownloadList.containsKey(id)) db.close()
    }

    /**
     * Downloads and decrypts a photo on a background thread. On success it stores the decrypted
     * path in localUri; if decryption yields null, it reports the message to Connection with
     * status broken. listOfDownload makes a concurrent call for the same id return at once.
     */
    fun downloadPhoto(id: String, context: Context) {
        synchronized(listOfDownload) {
            if (listOfDownload.contains(id)) {
                return
            }
            listOfDownload.add(id)
        }
        doAsync {
            // The background thread needs its own Realm instance, opened here and closed at the
            // end.
            val db = Realm.getDefaultInstance()
            try {
                val message = db.where(Message::class.java).equalTo("id", id).findFirst()
                if (message != null) {
                    val photo = message.body
                    // Only photos without a local copy are fetched.
                    if (photo is Photo && photo.localUri.isEmpty()) {
                        val file = File(context.cacheDir,"encrypted_image_${System.currentTimeMillis()}")
                        val (_, _, result) = ("https://storage-host.example/storage/" + photo.originalUri).httpDownload()
                                .fileDestination({ _, _ -> file }).responseString()
                        val (_, error) = result
                        // A download error is only logged; decryption still runs on whatever the
                        // file holds, and a null result marks the message broken.
                        if (error != null) {
                            Log.d("apiError", error.message ?: error.exception.toString())
                        }
                        val newFile = Crypto.AES.decrypt(file, photo.key)
                        if (newFile != null) {
                            db.executeTransaction {
                                message.type = message.type
                                photo.localUri = newFile.path
                            }
                        } else {
                            Connection.getInstance().updateStatus(id, message.author, Message.broken)
                        }
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                Log.d("downloadFile", e.toString())
            }
            db.close()
            // The id is released after db is closed, also after an exception, so a later call can
            // retry.
            synchronized(listOfDownload) { listOfDownload.remove(id) }
        }
    }

    /**
     * Fraction from 0 to 1 last reported for id; 0 for null, unknown ids and transfers that have
     * ended.
     */
    fun getProgress(id: String?): Float {
        if (id == null) {
            return 0f
        }
        return progressMap[id] ?: 0f
    }

    /**
     * Opens the file in an external viewer through a FileProvider URI with authority
     * "<package>.provider" and the MIME type from its extension, granting read access. It shows a
     * toast when no app can handle it; exceptions, such as a path the provider does not cover, are
     * logged.
     */
    fun openFile(path: String, context: Context) {
        try {
            val applicationContext = context.applicationContext
            val uri = FileProvider.getUriForFile(context, applicationContext.packageName + ".provider", File(path))
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(uri, getMimeType(path))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                Toast.makeText(context, R.string.cant_open_document, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.d("openFile", e.toString())
        }
    }

    /**
     * Removes a file progress listener.
     *
     * @param listener the [FileManagerListener] to remove
     */
    fun removeListener(listener: FileManagerListener) {
        // Removing a listener that was never added does nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    /**
     * Copies the file into the public Downloads dir as "ghostly-<name>", registers it with
     * DownloadManager and calls onComplete on the UI thread. Without the write permission it shows
     * a rationale toast or asks for it with request code 501, and returns without copying or
     * calling onComplete. An exception during setup is logged and onComplete is called.
     */
    fun saveToDownloads(path: String, context: Activity?, onComplete: () -> Unit) {
        context ?: return
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(context, R.string.needs_permission_write, Toast.LENGTH_SHORT).show()
                } else {
                    ActivityCompat.requestPermissions(context, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), 501)
                }
            } else {

                // Drop the "<timestamp>x" prefix that copyFile puts in front of the name
                val fileName = "ghostly-" + path.split("/").last().split("x", ignoreCase = true, limit = 2).last()
                // E.g. ".../documents/<ms>xreport.pdf" splits at the first "x" or "X" into
                // "report.pdf", giving "ghostly-report.pdf"; a name without an x is kept whole.
                var directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!directory.exists()) {
                    directory.mkdir()
                }

                val sourceFile = File(path)
                val targetFile = File(directory, fileName)
                // An existing file is never overwritten; this path returns without calling
                // onComplete.
                if (targetFile.exists()) {
                    Toast.makeText(context, R.string.already_download, Toast.LENGTH_SHORT).show()
                    return
                }
                // Created on the calling thread before the background copy, so a second call for
                // the same name stops at the check above.
                targetFile.createNewFile()

                // The copy runs on a background thread in 4096-byte chunks.
                doAsync {
                    val input = BufferedInputStream(FileInputStream(sourceFile))
                    val output = BufferedOutputStream(FileOutputStream(targetFile))
                    val data = ByteArray(4096)
                    var count: Int
                    while (input.read(data).also { count = it } != -1) {
                        output.write(data, 0, count)
                    }
                    input.close()
                    output.close()
                    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // Lists the finished file in the system's downloads, not scannable by the
                    // media scanner (false) and with a notification shown (true).
                    downloadManager.addCompletedDownload(targetFile.name, targetFile.name,
                            false, getMimeType(path), targetFile.absolutePath, targetFile.length(), true)
                    // onComplete runs on the UI thread; its exceptions are logged, not passed on.
                    uiThread {
                        try {
                            onComplete()
                        } catch (e: Exception) {
                            Log.d("saveToDownloads", e.toString())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("saveToDownloads", e.toString())
            onComplete()
        }
    }

    /**
     * Encrypts a document that has no originalUri yet and uploads it as a multipart POST with the
     * x-token header. When the response reports success with a non-blank src, it stores src and
     * the key in Realm and asks Connection to send the message. Listeners get UPLOAD progress.
     */
    fun uploadDocument(id: String?, context: Context?) {
        id ?: return
        context ?: return
        if (documentUploadList.containsKey(id)) {
            return
        }
        val db = Realm.getDefaultInstance()
        try {
            val message = db.where(Message::class.java).equalTo("id", id).findFirst()
            if (message != null && message.isDocument) {
                val document = message.body as Document
                if (document.originalUri.isBlank()) {
                    // db is closed when this method returns, so neither the callback nor the
                    // response uses message or document; the response opens its own Realm instead.
                    Crypto.AES.encryptDocument(File(document.localUri), context) { newFile, key ->
                        if (newFile != null && key != null) {
                            val request = Fuel.upload("https://storage-host.example/api/storage", Method.POST, emptyList())
                                .add(FileDataPart(newFile, ""))
                                .header(mapOf(Pair("x-token", Auth.token ?: "")))
                                .requestProgress { readBytes, totalBytes ->
                                    val percent = readBytes.toFloat()/totalBytes
                                    // The fraction is stored on the thread that reports progress;
                                    // only the listener calls move to the UI thread.
                                    progressMap.put(id, percent)
                                    context.runOnUiThread {
                                        listeners.forEach { it.onFileProgressUpdate(id, FileManager.UPLOAD, percent) }
                                    }
                                }.interrupt {
                                    if (newFile.exists()) {
                                        newFile.delete()
                                    }
                                    documentUploadList.remove(id)
                                    progressMap.remove(id)
                                }.responseString { _, _, result ->
                                    val (data, error) = result
                                    if (error == null && data != null) {
                                        val json = Parser().parse(StringBuilder(data))
                                        if (SerializationUtils.processBoolean((json as JsonObject)["success"], false)) {
                                            val src = SerializationUtils.processString(json["src"])
                                            // A blank src leaves the record unchanged and sends
                                            // nothing.
                                            if (src.isNotBlank()) {
                                                val innerDb = Realm.getDefaultInstance()
                                                try {
                                                    val msg = innerDb.where(Message::class.java).equalTo("id", id).findFirst()
                                                    if (msg != null) {
                                                        val doc = msg.body as Document
                                                        innerDb.executeTransaction {
                                                            doc.originalUri = src
                                                            doc.key = key
                                                        }
                                                        // The message is sent only after originalUri and key
                                                        // are committed.
                                                        Connection.getInstance().sendMessage(msg.id)
                                                        Log.d("uploadDocument", "success")
                                                    }
                                                } catch (e: Exception) {
                                                    Log.d("uploadDocument, db", e.toString())
                                                }
                                                innerDb.close()
                                            }
                                        }
                                    }
                                    if (error != null) {
                                        Log.d("uploadDocument, error", error.message ?: error.exception.toString())
                                    }
                                    // Both entries are cleared after every response, whether it
                                    // succeeded or failed.
                                    documentUploadList.remove(id)
                                    progressMap.remove(id)
                                }
                            documentUploadList[id] = request
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("uploadDocument", e.toString())
        }
        // Closes db whatever happened above; later callbacks do not use it.
        db.close()
    }
}
