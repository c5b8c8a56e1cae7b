/*
 * Runs one shared socket connection to the messaging server and moves messages between it and the
 * local Realm database. Once the socket connects with a stored login, a fresh RSA key pair is
 * generated and sent in a "subscribe" event. Incoming "message" events are decrypted with that
 * key, or with a stored one, and checked against a hash of sender, recipient, text and timestamp.
 * They are then saved by payload type and answered with a status update. Outgoing messages are
 * saved locally under the same kind of hash, encrypted once per recipient device key and emitted
 * with a timed acknowledgement. Companion helpers wrap REST requests and file uploads and pass the
 * parsed JSON to a callback, or null on any failure.
 */
package space.pelnerio.core

import android.app.ActivityManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm
import io.realm.Sort
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import org.jetbrains.anko.doAsync
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.managers.DialogManager
import space.pelnerio.ghostly.managers.FileManager
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.model.KeyStorage
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.model.ProfileDevice
import space.pelnerio.ghostly.model.Request
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.SerializationUtils
import space.pelnerio.ghostly.support.observable.ObservableField
import space.pelnerio.ghostly.ui.ClientErrorActivity
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import javax.crypto.SecretKey
import kotlin.jvm.internal.Ref

/**
 * The constructor is private, so callers reach the single object through the companion's instance.
 * Its sound pool, socket and buffers are shared by every caller.
 */
class Connection private constructor() {

    /**
     * Logins whose updates were already requested, or that were sent in the last subscribe list.
     * requestUpdates checks it so each login is asked for only once, and subscribe clears it on
     * every new connection.
     */
    private val subscription = ArrayList<String>()
    /**
     * Delivery updates keyed by message id whose message was not yet in the database.
     * processMessageBody replays and drops the list for an id right after it handles that message.
     */
    private val undefinedStatuses = HashMap<String, ArrayList<JsonObject>>()
    /**
     * Set to true only in binding, after a connect while a token and login are present, and set
     * back to false on disconnect. getPublicKeys does nothing while it is false.
     */
    val connectionActive: ObservableField<Boolean> = ObservableField(false)
    val syncInProcess: ObservableField<Boolean> = ObservableField(false)
    val accountStatus: ObservableField<Int> = ObservableField(0) // 0 - ok; 1 - blocked; 2 - update; 3 - logout
    val notificationsCount: ObservableField<Int> = ObservableField(0)
    /**
     * The list is changed in place, so every change must be followed by notifyChange for observers
     * to see it.
     */
    val typing: ObservableField<ArrayList<String>> = ObservableField(arrayListOf())
    /**
     * The value is in milliseconds and is passed to Timer.schedule in emitMessage.
     */
    private val timeout: Long = 5000 // delivery acknowledgement timeout
    /**
     * Replaced on every subscribe. processMessageBody dereferences it with !!, so an incoming
     * message before the first subscribe throws and ends up in processMessage's fallback.
     */
    private var keys: Crypto.RSA.Keys? = null
    /**
     * Message keys whose signature already passed Crypto.Signing.verify, so later sends to the
     * same device skip the check.
     */
    private val verifiedKeys = ArrayList<String>()
    private var soundPool: SoundPool?
    private var soundIn: Int = 0
    private var soundOut: Int = 0
    /**
     * Becomes true on the first completed load. playSound does nothing before then.
     */
    private var soundPoolLoaded: Boolean = false
    /**
     * Time of the last played sound in milliseconds, used by playSound to keep sounds at least 500
     * ms apart.
     */
    private var lastSound: Long = 0

    /**
     * From Lollipop on, the pool uses notification audio attributes. Older systems use the
     * deprecated constructor on the system stream. Either way, at most three sounds play at once.
     */
    init {
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(3).build()
        } else SoundPool(3, AudioManager.STREAM_SYSTEM, 0)
        // The listener does not check which sample finished, so playing may start before the
        // second sound has loaded.
        @Suppress("DEPRECATION")
        soundPool!!.setOnLoadCompleteListener { _, _, _ -> soundPoolLoaded = true }
        soundIn = soundPool!!.load(App.context, R.raw.message_in, 1)
        soundOut = soundPool!!.load(App.context, R.raw.message_out, 1)
    }

    /**
     * Holds an instance created when Holder is first loaded, separate from the lazy instance in
     * the companion.
     */
    internal object Holder {
        val INSTANCE = Connection()
    }

    companion object {
        /**
         * The constants below are host plus a path suffix, all joined at compile time. For
         * example, api is host followed by "api/".
         */
        const val host = "https://messenger.example/"
        const val cache = "${host}cache/"
        const val api = "${host}api/"
        const val uploads = "${host}uploads/"
        const val storage = "${host}storage/"
        const val defaultGroupPhoto = "up/group.png"
        /**
         * Request type codes for request(). Any other value builds no request, and the callback is
         * then never called.
         */
        const val post = 1
        const val get = 2
        const val put = 3
        const val delete = 4
        val ignoreLogin: ArrayList<String> = arrayListOf("ananas")
        /**
         * processMessageBody skips signature checks for messages from these senders.
         */
        val technicalLogin: ArrayList<String> = arrayListOf("ghostly")

        /**
         * Seconds since the epoch, cut to Int. Used for message timestamps and in message hashes.
         */
        fun date(): Int = (Date().time / 1000).toInt()
        fun dateMs() = Date().time

        val instance: Connection by lazy(ConnectionInstanceFactory)

        /**
         * The instance property already compiles to a JVM getter named getInstance, so this
         * function needs another JVM name to avoid a clash.
         */
        @JvmName("instanceOf")
        fun getInstance() = instance

        /**
         * Runs on a background thread and sends token and login first when they are set, then the
         * caller's pairs. The callback gets the parsed object only when it has no "error" key. A
         * failed response, unparsable text, JSON that is not an object, or an error key all give
         * null.
         */
        fun request(method: String, args: List<Pair<String, Any?>>, requestType: Int, callback: ((JsonObject?) -> Unit)) {
            try {
                doAsync {
                    val parameters = ArrayList<Pair<String, Any?>>()
                    if (Auth.token != null) parameters.add(Pair("token", Auth.token))
                    if (Auth.login != null) parameters.add(Pair("login", Auth.login))
                    val request = when (requestType) {
                        get -> Fuel.get("$api$method", parameters + args)
                        post -> Fuel.post("$api$method", parameters + args)
                        put -> Fuel.put("$api$method", parameters + args)
                        delete -> Fuel.delete("$api$method", parameters + args)
                        else -> null
                    }
                    if (request != null) {
                        // component1 is the success value of the result, which is null when the
                        // request failed.
                        request.responseString { _, _, r -> val result = r.component1()
                            try {
                                if (result != null) {
                                    val jsonParsed = Parser().parse(StringBuilder(result)) as JsonObject
                                    if (jsonParsed["error"] == null) {
                                        callback(jsonParsed)
                                    } else callback(null)
                                } else {
                                    callback(null)
                                }
                            } catch (e: Exception) {
                                callback(null)
                                Log.d("request error", e.toString())
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // This catch sees only exceptions thrown while scheduling the background task.
                // Failures inside the task are handled by the inner catch.
                Log.d("request", e.message)
                callback(null)
            }
        }

        /**
         * Multipart upload with the auth pairs and the caller's pairs as form parameters and the
         * file as part "file". The callback contract matches request().
         */
        fun upload(method: String, args: List<Pair<String, Any?>>, file: File, callback: ((JsonObject?) -> Unit)) {
            doAsync {
                val parameters = ArrayList<Pair<String, Any?>>()
                if (Auth.token != null) parameters.add(Pair("token", Auth.token))
                if (Auth.login != null) parameters.add(Pair("login", Auth.login))
                Fuel.upload("$api$method", parameters = parameters + args)
                        .add(FileDataPart(file, "file"))
                        .responseString { _, _, r ->
                        val result = r.component1()
                        if (result != null) {
                            // A parse failure or a non-object result becomes null, so it follows
                            // the same null callback path as an error response.
                            val jsonParsed = try { Parser().parse(StringBuilder(result)) as JsonObject } catch (e: Exception) { null }
                            if (jsonParsed != null && jsonParsed["error"] == null) {
                                callback(jsonParsed)
                            } else callback(null)
                        } else callback(null)
                    }
            }
        }

        /**
         * Same as the other upload, but it adds no token, login or other parameters.
         */
        fun upload(method: String, file: File, callback: ((JsonObject?)->Unit)) {
            doAsync {
                Fuel.upload("$api$method")
                        .add(FileDataPart(file, "file"))
                        .responseString { _, _, r ->
                            val result = r.component1()
                            if (result != null) {
                                val jsonParsed = try { Parser().parse(StringBuilder(result)) as JsonObject } catch (e: Exception) { null }
                                if (jsonParsed != null && jsonParsed["error"] == null) {
                                    callback(jsonParsed)
                                } else callback(null)
                            } else callback(null)
                        }
            }
        }
    }

    /**
     * Handles "update" socket events and is also handed to TypingTimerTask.
     */
    private val events = ConnectionEventListener(this)

    /**
     * A new manager is used for this socket, and it uses WebSocket transport only. Reconnection
     * waits from 50 ms up to 3000 ms with 5% jitter, so a dropped link comes back quickly.
     */
    private var socket: Socket = IO.socket(host, IO.Options().apply {
        forceNew = true
        reconnection = true
        secure = true
        transports = arrayOf(WebSocket.NAME)
        reconnectionDelay = 50
        reconnectionDelayMax = 3000
        randomizationFactor = 0.05
    }).apply {
        // Every reconnect fires EVENT_CONNECT again. binding then resubscribes with a new key
        // pair.
        on(Socket.EVENT_CONNECT) { binding() }
        on(Socket.EVENT_DISCONNECT) { connectionActive.value = false }
        // reconnection is handled by the socket options
        on(Socket.EVENT_CONNECT_ERROR, ConnectErrorListener)
        on(Socket.EVENT_ERROR, ErrorListener)
        // The server is acknowledged with "ok" before decryption, so delivery acknowledgement does
        // not depend on processing success. The payload is the first argument and is processed on
        // a background thread.
        on("message") {
            try {
                (it.last() as Ack).call("ok")
                this@Connection.doAsync {
                    processMessage(it.first().toString())
                }
            } catch (e: Exception) {
                Log.d("message", e.toString())
            }
        }
        on("update", events)
    }

    /**
     * The connectionActive check makes subscribe run once per connection. The disconnect handler
     * resets the flag so the next connect subscribes again.
     */
    private fun binding() {
        if (Auth.token != null && Auth.login != null && connectionActive.value == false) {
            connectionActive.value = true
            subscribe()
        }
    }

    /**
     * A message id is the SHA-256 of "from:to:text:timestamp" with the text trimmed and null
     * treated as empty. For example, from "a", to "b", text " hi " and time 100 hash "a:b:hi:100".
     * Sender and receiver compute the same value, which is how processMessageBody detects
     * tampering.
     */
    internal fun calcMessageHash(from: String, to: String, text: String?, timestamp: Int) =
            calcMessageHash(from, to, text, timestamp.toString())

    private fun calcMessageHash(from: String, to: String, text: String?, timestamp: String) =
            Crypto.Hashing.sha256("$from:$to:${(text ?: "").trim()}:$timestamp")

    /**
     * The timer marks the message error and VERIFY_MISSING after the timeout unless an "ok"
     * acknowledgement cancels it first. On "ok", the message becomes waiting and VERIFY_COMMON.
     */
    internal fun emitMessage(id: String, json: JsonObject) {
        val timer = Timer()
        socket.emit("message", json.toJsonString(), Ack {
            if (it.last().toString() == "ok") {
                timer.cancel()
                markMessage(id, Message.waiting)
                markMessageVerifyLevel(id, Message.VERIFY_COMMON)
            }
        })
        timer.schedule(object: TimerTask() {
            override fun run() {
                markMessage(id, Message.error)
                markMessageVerifyLevel(id, Message.VERIFY_MISSING)
            }
        }, timeout)
    }

    val connect: Socket get() = socket
    private fun getConnected() = socket.connected()

    /**
     * Calls the callback once per usable key, with false for the recipient's devices and true for
     * the sender's other devices. A recipient device counts only if its current key is within
     * keyLifetime and has a signature. When any recipient device is verified, only verified
     * devices are used. The message is marked error when the last key checked failed, or when the
     * login has no devices. Runs only while connectionActive is true.
     */
    private fun getPublicKeys(login: String, id: String, callback: ((String?, String?, Boolean)->Unit)) {
        if (connectionActive.value == true) {
            val realm = Realm.getDefaultInstance()
            val allCurrentKeys = realm.where(ProfileDevice::class.java).equalTo("login", login).sort("currentMessageKeyDate", Sort.DESCENDING).findAll()
            val allVerified = realm.where(ProfileDevice::class.java).beginGroup()
                    .equalTo("login", login)
                    .and().equalTo("isVerified", true).endGroup().findAll()
            val hasVerifiedDevice = allVerified.size > 0
            var fullyVerified = allCurrentKeys.size > 0
            val now = date()
            allCurrentKeys.forEach {
                // keys older than 72 hours are skipped
                if (now - it.currentMessageKeyDate <= Crypto.RSA.keyLifetime) {
                    // Devices without a current key or signature are skipped.
                    val key = it.currentMessageKey
                    val signature = it.currentMessageKeySign
                    if (key != null && signature != null) {
                        // Keys found in verifiedKeys are used without checking again. A key whose
                        // signature fails is not used, and it raises a warning on the profile if
                        // the login has a verified device.
                        fun addKey() {
                            if (verifiedKeys.contains(key)) {
                                callback(key, it.publicKey, false)
                                fullyVerified = true
                            } else {
                                if (Crypto.Signing.verify(key, signature, it.publicKey)) {
                                    verifiedKeys.add(key)
                                    callback(key, it.publicKey, false)
                                    fullyVerified = true
                                } else {
                                    if (hasVerifiedDevice) realm.executeTransaction(WarnProfileTransaction(login))
                                    fullyVerified = false
                                }
                            }
                        }
                        if (hasVerifiedDevice) {
                            if (it.isVerified) {
                                addKey()
                            }
                        } else {
                            addKey()
                        }
                    } else return@forEach
                }
            }
            // This device's own key is left out, so the message is not encrypted for the device
            // sending it.
            val ownKey = Device.encodedPublicKey
            // getting personal keys
            val allOwnKeys = realm.where(ProfileDevice::class.java).equalTo("login", Auth.login).sort("currentMessageKeyDate", Sort.DESCENDING).findAll()
            // Own devices are not filtered by key age or by signature, only by having a key and a
            // signature.
            allOwnKeys.forEach {
                val key = it.currentMessageKey
                val signature = it.currentMessageKeySign
                if (key != null && signature != null && it.publicKey != ownKey) {
                    callback(key, it.publicKey, true)
                } else return@forEach
            }
            realm.close()
            if (!fullyVerified) markMessage(id, Message.error)
            // Asks the server for this login's updates if that has not been done since the last
            // subscribe.
            if (!subscription.contains(login)) requestUpdates(login)
        }
    }

    // the values the save transactions read when they run
    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }
    /**
     * Wrapping values in Ref objects lets the transaction classes read them, and possibly change
     * them, through a shared holder.
     */
    private fun intRef(value: Int) = Ref.IntRef().apply { element = value }
    private fun boolRef(value: Boolean) = Ref.BooleanRef().apply { element = value }

    /**
     * Reports background unless some running process accepted by ForegroundProcessFilter lists
     * this app's package.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = am.runningAppProcesses
        runningProcesses.asSequence().filter(ForegroundProcessFilter).forEach { runningApp ->
            if (runningApp.pkgList.contains(context.packageName)) isInBackground = false
        }

        return isInBackground
    }

    /**
     * Plays the outgoing or incoming sound at full volume, once, and at most once per 500 ms. For
     * example, plays asked for at 1000 ms and 1300 ms play only the first, because 1300 is less
     * than 1500.
     */
    private fun playSound(out: Boolean) {
        try {
            if (dateMs() >= lastSound + 500 && soundPoolLoaded) {
                if (out) {
                    soundPool!!.play(soundOut, 1.0f, 1.0f, 1, 0, 1.0f)
                    lastSound = dateMs()
                } else {
                    soundPool!!.play(soundIn, 1.0f, 1.0f, 1, 0, 1.0f)
                    lastSound = dateMs()
                }
            }
        } catch (e: Exception) {
            Log.d("sound play", e.toString())
        }
    }

    /**
     * The Realm opened here is handed to processMessageBody, which closes it on every normal path.
     * The early return means the fallback below runs only after an exception.
     */
    private fun processMessage(jsonString: String) {
        val r: Realm = Realm.getDefaultInstance()
        try {
            val json = Parser().parse(StringBuilder(jsonString)) as JsonObject
            return processMessageBody(json, r)
        } catch (e: Exception) {
            Log.d("processMessage, parsing", e.toString())
            r.close()
        }
        // if the message can't be processed, it's marked as broken
        try {
            // The JSON is parsed again so that a failure anywhere in processing still reports a
            // status for the message id to its sender.
            val parsedObject = Parser().parse(StringBuilder(jsonString)) as JsonObject
            updateStatus(parsedObject["id"].toString(), Auth.processLogin(parsedObject["from"].toString()), 5)
        } catch (e: Exception) {
            Log.d("processMessage, global", e.toString())
        }
    }

    private fun processMessageBody(json: JsonObject, r: Realm) {
        // A non-empty "encrypted" field names a KeyStorage entry whose secret key decrypts this
        // message. If no such entry exists, the current session's private key is used.
        val encryptedVersion = json.containsKey("encrypted") && json["encrypted"].toString().isNotEmpty()
        var privateCurrentKey = keys!!.private
        if (encryptedVersion) {
            val storageKey = r.where(KeyStorage::class.java).equalTo("id", json["encrypted"].toString()).findFirst()
            privateCurrentKey = storageKey?.secretKey ?: keys!!.private
        }

        val id = json["id"].toString()
        var systemId = id

        // preparation
        val sender = Auth.processLogin(json["from"].toString())
        val receiver = Auth.processLogin(json["to"].toString())
        val isMine = sender == Auth.login
        val companion = if (isMine) receiver else sender
        // Own messages, echoed from another device, start as waiting. Received ones start as
        // delivered.
        var status = if (isMine) Message.waiting else Message.delivered
        // editedId - id of message which user are editing
        var editedId = ""
        // Stays at -1 unless an edit reuses the stored message's time.
        var previousTime: Int = -1
        var updateEdited = false
        // editing transaction
        if (json.containsKey("editedId") && json.containsKey("editedTime")) {
            editedId = SerializationUtils.processString(json["editedId"])
            val editedTime = SerializationUtils.processInt(json["editedTime"])
            r.where(Message::class.java).equalTo("id", systemId).findFirst()?.let {
                if (it.time < editedTime) {
                    updateEdited = true
                    // if we set "readed" mark, then replace that status
                    if (it.status == Message.read) status = Message.read
                    // getting previous(new) message time for new message
                    previousTime = it.time
                }
            }
            if (!updateEdited) systemId = editedId
        }

        val time = SerializationUtils.processInt(json["timestamp"])
        // The AES message key is RSA-decrypted with the chosen private key. The text may come out
        // null, which hashes as empty.
        val key = Crypto.RSA.decryptMessage(json["key"].toString(), privateCurrentKey)
        val text = Crypto.AES.decrypt(json["text"].toString(), key)?.trim()

        val builtHash = calcMessageHash(sender, receiver, text, time)

        var blocked = false
        try {
            r.where(Profile::class.java).equalTo("login", sender).findFirst()?.let {
                if (it.blocked) blocked = true
            }
        } catch (e: Exception) {
            Log.d("block parse", e.toString())
        }

        val now = date()
        val dif = now - time
        var timestamp = previousTime

        // the sender's time is used only if it lies between 10 minutes and 72 hours in the past
        if (timestamp == -1) {
            // For example, with now at 10000, a time of 9000 gives a dif of 1000 and is kept,
            // while 9500 gives 500 and is replaced by now. A time in the future is also replaced.
            // An edit's previousTime skips this step entirely.
            timestamp = if (time >= now || dif >= 259200 || dif <= 600) now else time
        }

        // reply
        var repliedId: String? = SerializationUtils.processString(json["reply"])
        if (!repliedId.isNullOrEmpty()) {
            if (r.where(Message::class.java).equalTo("id", repliedId).findFirst() == null) repliedId = null
        } else {
            repliedId = null
        }

        // An in-place edit must hash to editedId. Any other message must hash to systemId, which
        // is id for plain messages and editedId for other edits. Messages from blocked profiles
        // fail this check.
        if (((updateEdited && builtHash == editedId) || builtHash == systemId) && !blocked) {
            // hash is ok and the sender isn't blocked
            var verificationLevel = Message.VERIFY_MISSING
            // Only other people's messages are checked, and never those from technical logins.
            // Without a usable signature the level stays VERIFY_MISSING.
            if (json.containsKey("signature") && !isMine && !technicalLogin.contains(sender)) {
                try {
                    val verifySign = json["signature"] as JsonObject
                    if (verifySign.containsKey("publicKey") && verifySign.containsKey("signature")) {
                        val pKey = SerializationUtils.processString(verifySign["publicKey"])
                        val signature = SerializationUtils.processString(verifySign["signature"])

                        var hasVerifiedDevice = false
                        var verificationLevelInt = 0
                        // Scoring stops once it reaches 2. A valid signature from the matching
                        // device adds 1, or 2 if that device is verified. For example, a valid
                        // signature from an unverified device while another device is verified
                        // gives 1, which maps to VERIFY_COMMON and raises the warning.
                        r.where(ProfileDevice::class.java).equalTo("login", sender).findAll().forEach {
                            if (verificationLevelInt != 2) {
                                if (it.isVerified) hasVerifiedDevice = true
                                if (it.publicKey == pKey) {
                                    val sVerified = Crypto.Signing.verify(if (updateEdited) editedId else systemId, signature, pKey)
                                    // (appeared signature is ok) as (integer true)
                                    val signaturePoint = if (sVerified) 1 else 0
                                    verificationLevelInt += signaturePoint
                                    if (it.isVerified) verificationLevelInt += signaturePoint
                                }
                            }
                        }

                        // A verified device existing while no signature matched gives
                        // VERIFY_ERROR.
                        verificationLevel = when {
                            hasVerifiedDevice && verificationLevelInt >= 2 -> Message.VERIFY_FULL
                            hasVerifiedDevice && verificationLevelInt == 0 -> Message.VERIFY_ERROR
                            else -> Message.VERIFY_COMMON
                        }

                        // Raises the sender's warn level to at least 1 whenever a verified device
                        // exists but the score did not reach 2.
                        if (hasVerifiedDevice && verificationLevelInt != 2) {
                            r.executeTransaction {
                                it.where(Profile::class.java).equalTo("login", sender).findFirst()?.let {
                                    if (it.warnLevel < 1) it.warnLevel = 1
                                }
                            }
                        }

                    }
                } catch (e: Exception) {
                    // A malformed signature block, for example one that is not a JSON object,
                    // marks the message VERIFY_ERROR instead of rejecting it.
                    verificationLevel = Message.VERIFY_ERROR
                    Log.d("messageVerification", e.toString())
                }
            }

            // After this line systemId equals id on both edit paths.
            if (!updateEdited) systemId = id

            // A sender who has just sent a message no longer shows as typing.
            if (typing.value.contains(sender)) {
                typing.value.remove(sender)
                typing.notifyChange()
            }

            DialogManager.resolveDialog(companion)

            // typed payloads
            when (if (json.containsKey("type")) json["type"] else null) {
                "photo" -> {
                    // The thumbnail is decrypted and written under files/images with a time-based
                    // name. The size reads "WxH": "640x480" gives dimX 640 and dimY 480. A
                    // malformed size throws, and processMessage's fallback then handles the
                    // message.
                    val source = Crypto.AES.decrypt(json["src"].toString(), key) ?: ""
                    var dimX = 0
                    var dimY = 0
                    var absoluteThumbnail = ""
                    if (json.containsKey("thumbnail")) {
                        Crypto.AES.decryptByteArray(json["thumbnail"].toString(), key)?.let {
                            val storage = File(App.context?.filesDir, "images")
                            if (!storage.isDirectory || !storage.exists()) storage.mkdirs()
                            val file = File(storage, "thumbnail_img_${System.currentTimeMillis()}.jpg")
                            file.writeBytes(it)
                            absoluteThumbnail = file.path
                        }
                    }
                    if (json.containsKey("size")) {
                        Crypto.AES.decrypt(json["size"].toString(), key)?.let {
                            val size = it.split("x")
                            dimX = size[0].toInt()
                            dimY = size[1].toInt()
                        }
                    }
                    r.executeTransaction(PhotoMessageSaveTransactionWithReply(r, ref(systemId), companion, sender, intRef(dimX), intRef(dimY),
                            key, source, ref(absoluteThumbnail), text, ref(repliedId), timestamp, intRef(status), intRef(verificationLevel), boolRef(updateEdited)))
                    // Only received messages get a status reply. A notification is sent only while
                    // the status is still delivered, not when a read status was carried over by an
                    // edit.
                    if (!isMine) {
                        updateStatus(systemId, sender, status)
                        if (status == Message.delivered) sendNotification(systemId)
                    }
                    r.close()
                }
                "voice" -> {
                    // The encrypted file is downloaded into the cache, and VoiceDownloadCallback
                    // handles it after the download. That is why the Realm can be closed right
                    // away here.
                    val source = Crypto.AES.decrypt(json["src"].toString(), key)
                    val tempFile = File(App.context?.cacheDir, "download_${dateMs()}.temp.encrypted")
                    Fuel.download("${host}storage/$source")
                            .fileDestination(DownloadedFileProvider(tempFile))
                            .responseString(VoiceDownloadCallback(this, tempFile, key, ref(systemId), companion, sender, intRef(status),
                                    intRef(verificationLevel), ref(repliedId), timestamp, boolRef(updateEdited), isMine))
                    r.close()
                }
                "document" -> {
                    // A missing source or name decrypts to an empty string instead of null.
                    val source = Crypto.AES.decrypt(json["src"].toString(), key) ?: ""
                    // The source reads "id-extension-expiry-size", for example "abc-pdf-0-20480".
                    // Fewer than three parts throw, and the message is reported as broken.
                    val parts = source.split("-")
                    val name = Crypto.AES.decrypt(json["name"].toString(), key) ?: ""
                    r.executeTransaction(DocumentMessageSaveTransaction(r, ref(systemId), companion, sender, intRef(status), intRef(verificationLevel),
                            ref(repliedId), timestamp, boolRef(updateEdited), name, source, key, parts))
                    if (!isMine) {
                        updateStatus(systemId, sender, status)
                        if (status == Message.delivered) sendNotification(systemId)
                    }
                    r.close()
                }
                else -> {
                    // A received message with empty text is reported back as broken. An own
                    // message with empty text is ignored.
                    if (text != null && text.isNotBlank()) {
                        r.executeTransaction(TextMessageSaveTransaction(r, ref(systemId), companion, sender, text, timestamp, intRef(status),
                                ref(repliedId), intRef(verificationLevel), boolRef(updateEdited)))
                        if (!isMine) {
                            updateStatus(systemId, sender, status)
                            if (status == Message.delivered) sendNotification(systemId)
                        }
                    } else if (!isMine) {
                        updateStatus(systemId, sender, Message.broken)
                    }
                    r.close()
                }
            }

            // Requests the sender's updates if not yet done since the last subscribe.
            if (!subscription.contains(sender)) requestUpdates(sender)
        } else {
            // broken message: hash doesn't match or the sender is blocked
            if (!isMine) updateStatus(systemId, sender, Message.broken)
            // Blocked senders and hash mismatches end here without any local save.
            Log.d("processMessage, broken", json.toJsonString())
            r.close()
        }

        // statuses that came before the message itself
        try {
            undefinedStatuses[systemId]?.forEach { processUpdate(it) }
            undefinedStatuses.remove(systemId)
        } catch (e: Exception) {
            Log.d("undefinedStatuses", e.toString())
        }
    }

    /**
     * Handles one update by its type, with its own Realm. Any exception is logged and swallowed,
     * and the Realm is closed afterwards either way. Unknown types do nothing.
     */
    internal fun processUpdate(update: JsonObject) {
        val realm = Realm.getDefaultInstance()
        try {
            when (update["type"]) {
                "profile" -> {
                    // A missing profile is created under the login. Every profile update resets
                    // warnLevel from "gag", to 1 if it is true and to 0 otherwise.
                    realm.executeTransaction {
                        val login = SerializationUtils.processString(update["login"])
                        val profile = realm.where(Profile::class.java).equalTo("login", login).findFirst()
                                ?: realm.createObject(Profile::class.java, login)

                        if (update["gag"].toString().toBoolean()) {
                            profile.warnLevel = 1
                        } else {
                            profile.warnLevel = 0
                        }
                        // presence, name, about, photo and the device keys messages are encrypted to
                        ProfileUpdateTransaction(profile, update, realm).execute(it)
                    }
                }
                "status" -> {
                    // The sender's profile is resolved before the status transaction runs.
                    DialogManager.resolveProfile(update["from"].toString())
                    realm.executeTransaction(MessageStatusTransaction(realm, update))
                }
                "information" -> {
                    DialogManager.resolveProfile(update["login"].toString())
                    // Auth.login!! throws when no one is logged in. The catch below then skips
                    // this update.
                    val isSelf = update["login"].toString() == Auth.login!!
                    val profile: Profile? = realm.where(Profile::class.java).equalTo("login", update["login"].toString()).findFirst()
                    realm.executeTransaction {
                        val login = SerializationUtils.processString(update["login"])
                        val current = profile ?: realm.createObject(Profile::class.java, login)
                        val information = if (update["params"] != null) update["params"] as JsonObject else null
                        // Only fields present in params overwrite the profile: realname is its name,
                        // story its about.
                        if (information?.containsKey("realname") == true) current.name = information["realname"].toString()
                        if (information?.containsKey("story") == true) current.about = information["story"].toString()
                    }
                    if (isSelf) {
                        Auth.syncProfile()
                    }
                }
                "delivery" -> {
                    // Known status words map to Message constants, and any unknown word becomes
                    // error.
                    val id = SerializationUtils.processString(update["id"])
                    realm.executeTransaction {
                        val message = realm.where(Message::class.java).equalTo("id", id).findFirst()
                        if (message != null) {
                            val status = when(update["status"].toString()) {
                                "readed" -> Message.read
                                "delivered" -> Message.delivered
                                "waiting" -> Message.waiting
                                "broken" -> Message.broken
                                "error" -> Message.error
                                else -> Message.error
                            }

                            // The stored status is replaced only by a higher value, except that
                            // broken may be replaced by anything.
                            if (status > message.status || message.status == Message.broken) {
                                message.status = status
                                realm.insertOrUpdate(message)
                            }
                        } else {
                            // the message hasn't arrived yet, the status is kept until it does
                            if (undefinedStatuses.containsKey(id)) {
                                undefinedStatuses[id]?.add(update)
                            } else {
                                undefinedStatuses[id] = arrayListOf(update)
                            }
                        }
                    }
                }
                "typing" -> {
                    // A login already listed is ignored, so only one TypingTimerTask is scheduled
                    // per login. It is scheduled for 2500 ms after the first event.
                    if (!typing.value.contains(update["who"].toString())) {
                        typing.value.add(update["who"].toString())
                        typing.notifyChange()
                        Timer().schedule(TypingTimerTask(events, update), 2500)
                    }
                }
                "channel" -> {
                    // a removed channel post
                    realm.executeTransaction(ChannelPostRemoveTransaction(update))
                }
                "notificationsCount" -> {
                    // The count is changed only when the update carries "count".
                    if (update.containsKey("count")) notificationsCount.value = SerializationUtils.processInt(update["count"])
                }
            }
        } catch (e: Exception) {
            Log.d("processUpdate", e.toString())
        }
        realm.close()
    }

    /**
     * The id hashes empty text, so it equals the id of a message with null text at the same
     * second. The document is saved first and uploaded through FileManager unless it is addressed
     * to oneself.
     */
    fun sendDocument(login: String, name: String, file: File, reply: String? = null) {
        Auth.login?.let { from ->
            val time = date()
            val hash = calcMessageHash(from, login, "", time)
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction(SaveDocumentTransaction(realm, hash, login, from, file, name, time, reply))
            realm.close()

            if (login != from) {
                App.context?.let {
                    FileManager.uploadDocument(hash, it)
                }
            }
        }
    }

    /**
     * Blank text is ignored. The hash becomes the local id, and the message is sent only when the
     * recipient is someone else.
     */
    fun sendMessage(login: String, text: String, reply: String? = null) {
        Auth.login?.let { from ->
            if (text.trim().isEmpty()) return
            val time = date()
            val hash = calcMessageHash(from, login, text, time)
            val r = Realm.getDefaultInstance()
            r.executeTransaction(SaveTextTransaction(r, hash, login, from, text, time, reply))
            r.close()
            requestUpdates(login)
            if (from != login) {
                sendMessage(hash)
            }
        }
    }

    /**
     * Marks the message sent first, then sends it only when it exists and its author is the
     * current login, so received messages are never re-emitted. The outgoing sound plays only in
     * that case.
     */
    fun sendMessage(id: String) {
        val realm = Realm.getDefaultInstance()
        var isOwn = false
        var login = ""
        markMessage(id, Message.sent)
        realm.executeTransaction {
            val m = realm.where(Message::class.java).equalTo("id", id).findFirst()

            if (m != null && Auth.login != null) {
                if (Auth.processLogin(m.author) == Auth.login) {
                    // only own messages are sent
                    isOwn = true
                    login = m.dialog!!
                }
            }
        }

        realm.close()
        if (!isOwn) return
        // Each key from getPublicKeys is sent on a background thread. A key that arrives after the
        // socket has disconnected is skipped.
        getPublicKeys(login, id) { currentKey: String?, key: String?, sync: Boolean ->
            if (!getConnected()) return@getPublicKeys
            doAsync {
                if (currentKey != null && key != null) {
                    // the message key is encrypted with the recipient's current key
                    SendMessageCallback(this@Connection, id, ref(login))(currentKey, key, sync)
                }
            }
        }
        playSound(true)
    }

    fun sendPhoto(login: String, description: String, tempFile: File, reply: String? = null) {
        // The temp file is deleted even when copying fails. In that case nothing is saved or sent.
        Auth.login?.let { from ->
            // saving to storage based on user password
            val fileId = Crypto.AES.copyToStorage(tempFile)
            // removing temp file
            tempFile.delete()
            if (fileId == null) return

            // The description is what gets hashed, so a photo's id depends on its caption.
            val time = date()
            val hash = calcMessageHash(from, login, description, time)
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction(SavePhotoTransaction(realm, hash, login, from, description, fileId, time, reply))
            realm.close()

            if (login != from) {
                sendMessage(hash)
            }
        }
    }

    fun sendVoice(login: String, tempFile: File, reply: String? = null) {
        Auth.login?.let { from ->
            val fileId = Crypto.AES.copyToStorage(tempFile)
            tempFile.delete()
            if (fileId == null) return

            // A voice message hashes null text, which counts as empty.
            val time = date()
            val hash = calcMessageHash(from, login, null, time)
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction(SaveVoiceTransaction(realm, hash, login, from, fileId, time, reply))
            realm.close()

            if (login != from) {
                sendMessage(hash)
            }
        }
    }

    /**
     * The incoming sound plays only while the app is in the foreground, but the notification call
     * runs in every case.
     */
    internal fun sendNotification(id: String) {
        try {
            App.context?.run {
                val background = isAppIsInBackground(this)
                if (!background) {
                    playSound(false)
                }
                Notifications.messageSend(id, this)
            }
        } catch (e: Exception) {
            Log.d("notification error", e.toString())
        }
    }

    /**
     * A new key pair is made on each subscribe, and its public key is signed with the device key
     * when one exists. Every dialog's login goes into the subscribe list, and the subscription set
     * is rebuilt from it.
     */
    private fun subscribe() {
        if (Auth.token != null && Auth.login != null) {
            keys = Crypto.RSA.generateKeys()
            val subscribe = JsonObject()
            subscribe["token"] = Auth.token
            subscribe["key"] = keys?.public
            val sign = Device.privateKey
            if (sign != null) {
                keys?.public?.let {
                    val signature = Crypto.Signing.sign(it, sign)
                    subscribe["sign"] = signature
                }
            }

            // Platform and build identifiers are reported to the server in the subscribe payload.
            subscribe["client"] = hashMapOf(
                    "platform" to "android",
                    "version" to 92
            )
            // After this reset, requestUpdates will emit again for any login outside the new list.
            subscription.clear()
            try {
                val r = Realm.getDefaultInstance()
                val subscribeList = ArrayList<String>()
                r.where(Dialog::class.java).findAll().forEach {
                    subscribeList.add(it.data!!.login)
                }
                subscribe["subscribeList"] = subscribeList
                r.close()
                subscription.addAll(subscribeList)
            } catch (exception: Exception) {
                Log.d("Subscribe list", exception.toString())
            }

            // On "ok", the client asks for data, resends pending requests and registers the push
            // token. The answers "update", "blocked" and "logout" set accountStatus and
            // disconnect. Any other answer changes nothing.
            socket.emit("subscribe", subscribe.toJsonString(), Ack {
                if (it.last().toString() == "ok") {
                    socket.emit("requestData")
                    Request.resend()
                    FirebaseInstanceId.getInstance().instanceId
                            .addOnCompleteListener(OnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    Log.w("Firebase", "getInstanceId failed", task.exception)
                                    return@OnCompleteListener
                                }
                                val token = task.result?.token
                                pushSubscribe(token)
                            })
                } else if (it.last().toString() == "update") {
                    accountStatus.value = ClientErrorActivity.update
                    socket.disconnect()
                } else if (it.last().toString() == "blocked") {
                    accountStatus.value = ClientErrorActivity.blocked
                    socket.disconnect()
                } else if (it.last().toString() == "logout") {
                    accountStatus.value = ClientErrorActivity.authError
                    socket.disconnect()
                }
            })
        }
    }

    /**
     * Encrypts the file with the given key and uploads it through the token-less upload. The
     * encrypted copy is deleted after the response arrives. The callback gets fileId and url, or
     * two nulls when encryption fails or either field is missing.
     */
    internal fun uploadToStorage(file: File, key: SecretKey, callback: ((String?, String?)->Unit)) {
        val encrypted = Crypto.AES.encrypt(file, key)
        if (encrypted != null) {
            upload("storage", encrypted.file, { upload ->
                val url = upload?.string("url")
                val fileId = upload?.string("fileId")
                encrypted.file.delete()
                if (url != null && fileId != null) {
                    callback(fileId, url)
                } else callback(null, null)
            })
        } else callback(null, null)
    }

    /**
     * Same flow without a caller-supplied key. The callback gets two nulls only when encryption
     * fails.
     */
    private fun uploadToStorage(file: File, callback: ((String?, String?)->Unit)) {
        val encrypted = Crypto.AES.encrypt(file)
        if (encrypted != null) {
            upload("storage", encrypted.file, { upload ->
                val url = upload?.string("url")
                val fileId = upload?.string("fileId")
                encrypted.file.delete()
                if (url != null && fileId != null) {
                    callback(fileId, url)
                }
            })
        } else callback(null, null)
    }

    /**
     * The next requestUpdates for this login will emit again.
     */
    fun clearUpdates(login: String) {
        if (subscription.contains(login)) subscription.remove(login)
    }

    fun disconnect() {
        if (getConnected()) connect.disconnect()
    }

    /**
     * EditMessageTransaction sets the flag only when it changed something. Only then is the
     * message sent again, through sendMessage(id).
     */
    fun editMessage(id: String, newText: String) {
        val edited = boolRef(false)
        val r = Realm.getDefaultInstance()
        // Texts and photo captions can be edited. The edit is resent under the same id.
        r.executeTransaction(EditMessageTransaction(id, newText.trim(), edited))
        r.close()
        if (edited.element) {
            sendMessage(id)
        }
    }

    /**
     * A broken status is first turned into error. The new status is then written if it is higher,
     * or if it is sent or error, which are always written.
     */
    fun markMessage(id: String, status: Int) {
        try {
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction {
                it.where(Message::class.java).equalTo("id", id).findFirst()?.let {
                    if (it.status == Message.broken) it.status = Message.error
                    if (status > it.status || status == Message.sent || status == Message.error) it.status = status
                }
            }
            realm.close()
        } catch (e: Exception) {
            Log.d("markMessage", e.toString())
        }
    }

    /**
     * The verify level only rises, except that VERIFY_MISSING always overwrites it.
     */
    fun markMessageVerifyLevel(id: String, level: Int) {
        try {
            val r = Realm.getDefaultInstance()
            r.executeTransaction {
                it.where(Message::class.java).equalTo("id", id).findFirst()?.let {
                    if (level > it.verifyLevel || level == Message.VERIFY_MISSING) it.verifyLevel = level
                }
            }
            r.close()
        } catch (e: Exception) {
            Log.d("markMessage", e.toString())
        }
    }

    fun pushSubscribe(token: String?) {
        if (token == null) return
        // Emitted only while connected and authorized. Otherwise the token is not kept.
        if (getConnected() && Auth.isAuthorized()) socket.emit("pushSubscribe", token)
    }

    fun reconnect() {
        // && binds tighter than ||, so this connects when token and login are set, or whenever the
        // socket is not connected.
        if (Auth.token != null && Auth.login != null || !getConnected()) socket.connect()
    }

    fun requestUpdates(login: String) {
        // Emits at most once per login until subscribe or clearUpdates resets the set.
        // Auth.checkLogin must also accept the login.
        if (!subscription.contains(login) && Auth.isAuthorized() && Auth.checkLogin(login)) {
            val json = JsonObject()
            json["login"] = login
            socket.emit("requestUpdates", json.toJsonString())
            subscription.add(login)
        }
    }

    fun vibrate() {
        // Vibrates once for 100 ms. On older systems the pattern is no delay, 100 ms on, then 100
        // ms off, with -1 meaning no repeat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (App.context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                    .vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            (App.context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                    .vibrate(longArrayOf(0, 100, 100), -1)
        }
    }

    fun type(login: String?) {
        // Typing is never reported for oneself or for no login.
        if (login == Auth.login || login == null) {
            return
        }
        doAsync {
            val json = JsonObject()
            json["login"] = login
            socket.emit("typing", json.toJsonString())
        }
    }

    fun updateStatus(id: String, status: Int) {
        Realm.getDefaultInstance().let {
            // Sends the status to the stored message's author. Nothing is sent when the message is
            // missing.
            val login = it.where(Message::class.java).equalTo("id", id).findFirst()?.author
            it.close()
            if (login != null) updateStatus(id, login, status)
        }
    }

    /**
     * Runs StatusUpdate on a background thread, so the call returns at once.
     */
    fun updateStatus(id: String, target: String, status: Int) {
        // Sent as statusOfMessage, kept and resent until the server acknowledges it.
        doAsync(task = StatusUpdate(target, id, status))
    }
}
