/*
 * Runs end-to-end messaging scenarios between the app on this phone and Bob, a user whose app runs
 * on a second phone ([Peer]) that is driven by text commands. Some scenarios also use Carol, a
 * user made directly through the server's HTTP API and a socket. Every test signs up a fresh user,
 * steers both screens with taps, typing and waits, and checks the result on the screens and in the
 * Realm database. Bob's phone is made lazily once for the class and closed after all tests. The
 * polling loops in waitForStatus and waitFor(done) call both(), so each side's app keeps running,
 * and they fail a check after twenty seconds.
 */
package space.pelnerio.jobs

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.media.SoundPool
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import io.realm.Realm
import io.socket.client.IO
import io.socket.engineio.client.transports.WebSocket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import space.pelnerio.JobTest
import space.pelnerio.Peer
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.R
import space.pelnerio.ghostly.adapters.BubbleMessagesAdapter
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.model.Document
import space.pelnerio.ghostly.model.Message
import space.pelnerio.ghostly.model.Photo
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.model.Voice
import space.pelnerio.ghostly.support.AudioPlayer
import space.pelnerio.ghostly.ui.PhotoViewActivity
import space.pelnerio.ghostly.view.MessagePlainView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/** Messaging jobs (J10-J29, J33, J34): the app on this phone, Bob on a second one ([Peer]) on the same server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagingTest : JobTest() {
    /**
     * Holds Bob's phone and login for the whole class, so only the first test that needs Bob pays
     * for his sign-up.
     */
    companion object {
        /**
         * Null until peer() first runs, and again only if never set; closePeer reads it with a
         * safe call, so a class in which no test needed Bob closes nothing.
         */
        private var peer: Peer? = null
        /**
         * Set only inside peer(), so it is read only after peer() has run at least once; bobLine
         * and the tests that use `bob` depend on that order.
         */
        private lateinit var bob: String

        /** Bob's phone, signed up once for all the tests: each test's new user talks to him. */
        private fun peer(): Peer = peer ?: Peer().also { p ->
            peer = p
            // A fresh login per class run, so the sign-up does not clash with an account left on
            // the server by an earlier run.
            bob = newLogin("bob")
            p.run("tap Sign up", "type Login $bob", "type Password secret123", "tap Sign up")
            // Waits with no deadline until Bob's screen shows the chat list, which marks the end
            // of his sign-up.
            while (p.screen.none { "Chats" in it }) p.run("wait 300")
        }

        @JvmStatic
        @AfterClass
        fun closePeer() { peer?.close() }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Bob's phone runs [lines] and, with [until], lets his app run until his screen shows it. */
    private fun bob(vararg lines: String, until: String? = null): String {
        // peer() comes first so Bob exists and `peer!!` below cannot be null.
        peer().run(*lines)
        val end = System.currentTimeMillis() + 20_000
        // With no [until] the loop is skipped, and the function only runs [lines] and returns the
        // screen.
        while (until != null && peer!!.screen.none { until in it }) {
            check(System.currentTimeMillis() < end) { "\"$until\" did not show on Bob's phone:\n" + peer!!.screen.joinToString("\n") }
            peer!!.run("wait 300")
        }
        // Returns Bob's whole screen as one string, so callers can assert on the lines he sees.
        return peer!!.screen.joinToString("\n")
    }

    /** The line of Bob's screen that holds [part], as its handle. */
    private fun bobLine(part: String) = peer!!.screen.last { part in it }.substringBefore(' ')

    /** Bob opens his chat with [login] (a link to the profile, then "Send message") and sends [text]. */
    private fun bobSends(login: String, text: String) {
        // Waits for "Send message" so the profile has loaded before the tap.
        bob("open https://share.example/u/$login", until = "Send message")
        bob("tap Send message", until = "Message")
        bob("type Message $text")
        // The send button has no text, so it is found by its icon name on Bob's screen and tapped
        // by handle. The wait ends once the sent text shows.
        bob("tap ${bobLine(SEND)}", until = text)
    }

    /**
     * Waits for the icon, then takes the last screen line that holds it as a whole word. The line
     * is padded with a trailing space so an icon at the end of a line still matches " icon ". The
     * handle is the text before the first space.
     */
    private fun tapIcon(icon: String) = waitFor(icon).let { host.tap(host.screen().last { " $icon " in "$it " }.substringBefore(' ')) }

    /** Signs a new user up and opens the chat with Bob, as a search for him and "Send message" do. */
    private fun chatWithBob(): String {
        val login = signUp()
        // Bob must be signed up before the search, or no "@bob" result could appear.
        peer()
        tapIcon("ic_search_black_24dp")
        host.type("Search people and channels", bob)
        // The search result loads from the server, so the tap waits until it shows.
        waitFor("@$bob")
        host.tap("@$bob")
        host.tap("Send message")
        waitFor("Message")
        return login
    }

    /**
     * Types [text], taps the send icon, and returns once the text shows in the chat.
     */
    private fun send(text: String) {
        host.type("Message", text)
        tapIcon(SEND)
        waitFor(text)
    }

    /**
     * Opens the default Realm, reads, and closes it after the read. Managed objects are unusable
     * once it is closed, so callers map to plain values such as a status or an id inside [read].
     */
    private fun <T> query(read: (Realm) -> T): T = Realm.getDefaultInstance().let { realm -> read(realm).also { realm.close() } }

    /**
     * Null when no stored message has exactly [text] (never sent, or deleted). With several
     * matches the first is used.
     */
    private fun status(text: String) = query { it.where(Message::class.java).findAll().firstOrNull { m -> m.text == text }?.status }

    /** Lets the app run until the message with [text] reaches [status]. */
    private fun waitForStatus(text: String, status: Int) {
        // Twenty seconds of wall-clock time, checked on each round.
        val end = System.currentTimeMillis() + 20_000
        while (status(text) != status) {
            check(System.currentTimeMillis() < end) { "\"$text\" stays at status ${status(text)}, not $status" }
            // Each round lets both phones run, because the status changes only when the server's
            // answer is processed on the app's main thread.
            both()
        }
    }

    /** Both phones run a moment (each app's main thread runs only while its phone is driven). */
    private fun both() {
        host.settle(300)
        // Safe call: before any test needs Bob there is no peer, and only this phone runs.
        peer?.run("wait 100")
    }

    /** Bob attaches [file] through "+" and [row] ("Gallery" or "File"), answering the permission dialog when
     *  asked; a tap that missed while the sheet came up is made again. */
    private fun bobAttaches(row: String, file: File) {
        // Up to three tries, and after the third it returns without failing. The steps after it
        // then fail if nothing was attached.
        repeat(3) {
            // Opens the attach sheet through "+" only when its row is not already on Bob's screen,
            // and waits 500 ms for it to come up.
            if (peer!!.screen.none { "\"$row\"" in it }) bob("tap ${bobLine(ADD)}", "wait 500")
            bob("tap $row")
            // The permission dialog appears only on the first attach, so it is answered only when
            // shown.
            if (peer!!.screen.any { it.startsWith("permission request") }) bob("allow")
            // If the screen returned after the pick no longer shows the "Gallery" row, the sheet
            // has closed and the file was taken. Otherwise the pick missed and the loop tries
            // again.
            if (bob("pick $file").lines().none { "\"Gallery\"" in it }) return
        }
    }

    /** Lets the app run until the chat list shows Bob's row with [text]; returns the screen. */
    private fun waitForRow(text: String): List<String> {
        // Notification lines are skipped: a notification holding Bob's login and [text] would
        // match before the chat list has the row.
        waitFor { screen().lines().any { !it.startsWith("notification") && "\"@$bob\" \"$text\"" in it } }
        // Gives the list time to finish binding, so counts and order on the returned screen are
        // final.
        host.settle(500)
        return screen().lines()
    }

    /** Lets the app run until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Same twenty-second deadline as waitForStatus. On timeout the failure message carries the
        // whole screen.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen:\n" + screen() }
            both()
        }
    }

    /** stubs/server's API, as another user's phone calls it. */
    private fun api(path: String, vararg params: Pair<String, String>, token: String? = null): JsonObject {
        // Every call is a POST to the server's API under /api/.
        val connection = URL("https://messenger.example/api/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // The token header is sent only for calls that act as a signed-in user, such as logout.
        token?.let { connection.setRequestProperty("x-token", it) }
        connection.doOutput = true
        // The body is form-encoded: values are URL-encoded, keys are not. For example, the device
        // value {"key":"carol-phone"} goes out percent-encoded.
        connection.outputStream.use { out -> out.write(params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        // The reply must be a JSON object, or the cast throws.
        return Parser().parse(StringBuilder(connection.inputStream.reader().readText())) as JsonObject
    }

    /** Carol, a user with a phone ("carol-phone") that the app has not seen online yet; returns her login and token. */
    private fun carol(): Pair<String, String> = newLogin("carol").let { carol ->
        carol to api("security/auth/register", "login" to carol, "password" to "secret123", "device" to """{"key":"carol-phone"}""")["token"] as String
    }

    /** Carol's phone comes online: its socket, signed in with her [token]. */
    private fun online(token: String) = IO.socket("https://messenger.example/", IO.Options().apply { forceNew = true; transports = arrayOf(WebSocket.NAME) }).apply {
        // Uses a new connection over WebSocket only (forceNew), so Carol's socket is separate from
        // the app's own connection.
        connect()
        // Signs the socket in with Carol's token and a session key of her own, which makes her
        // phone count as online for the app.
        emit("subscribe", """{"token":"$token","key":"carol-session","sign":"-","client":{"version":92}}""")
    }

    /** The chat's message bubbles on the screen, top to bottom. */
    private fun bubbles() = views().filterIsInstance<MessagePlainView>().filter { it.isShown }
        .sortedBy { IntArray(2).also { at -> it.getLocationOnScreen(at) }[1] }

    /** A finger on [view] at ([x], [y]) dp from its top left corner (the controls a bubble draws itself). */
    private fun tapAt(view: View, x: Float, y: Float) {
        // Offsets are in dp, so they are scaled by the density. For example, at density 2 with the
        // view at (10, 100), x = 74 and y = 30 give the tap point "158,160".
        val density = view.resources.displayMetrics.density
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        host.tap("Message", "${(at[0] + x * density).toInt()},${(at[1] + y * density).toInt()}")
    }

    /**
     * A 64×48 JPEG in the cache dir, so it can be picked from the gallery or sent by Bob.
     */
    private fun photo(name: String) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }

    /**
     * Bob's message, sent while this app is closed and disconnected, must show in the chat list
     * after a new launch.
     */
    @Test
    fun j10MessagesSentWhileTheAppWasClosedArriveWhenItStarts() {
        val alice = signUp()
        peer()
        host.back()
        // Drops the live connection, so the message cannot be pushed while the app is away and
        // must be fetched at start.
        Connection.instance.disconnect()
        bobSends(alice, "While you were away")
        host.launch()
        waitForRow("While you were away")
    }

    /**
     * Carol's chat is made first, then Bob writes. His row must be above hers and carry an unread
     * count of one.
     */
    @Test
    fun j11ChatsListTheNewestFirstWithTheUnreadCount() {
        val alice = signUp()
        val carol = newLogin("carol")
        // Carol is registered through the API only, so no second phone is needed.
        api("security/auth/register", "login" to carol, "password" to "secret123")
        host.open("https://share.example/u/$carol")
        host.tap("Send message")
        // Alice's message to Carol makes Carol's chat older than Bob's message that follows.
        send("Hi Carol")
        host.back()
        host.back()
        tapIcon(CHATS)
        peer()
        bobSends(alice, "Hi Alice")
        val rows = waitForRow("Hi Alice")
        // A smaller index means higher on the screen, so Bob's row must come before Carol's.
        assertTrue(rows.joinToString("\n"), rows.indexOfFirst { "Hi Alice" in it } < rows.indexOfFirst { "Hi Carol" in it })
        // A line exactly `#4 "1"`: the badge with a single unread message.
        assertTrue(rows.joinToString("\n"), rows.any { it == "#4 \"1\"" })
    }

    /**
     * Opening Bob's chat shows his message, and on return the badge is gone and the dialog is no
     * longer marked.
     */
    @Test
    fun j12OpeningTheChatShowsItsMessagesAndClearsTheUnreadCount() {
        val alice = signUp()
        peer()
        bobSends(alice, "Read me")
        waitForRow("Read me")
        host.tap("@$bob")
        waitFor("Message")
        // The message text and Bob's login are on one line, so the bubble is shown as his.
        assertTrue(screen().lines().any { "\"Read me\"" in it && "@$bob" in it })
        host.back()
        host.settle(500)
        assertTrue(screen().lines().none { it == "#4 \"1\"" })
        // The stored dialog must be unmarked too, not just the badge hidden.
        assertEquals(false, query { it.where(Dialog::class.java).equalTo("id", bob).findFirst()!!.marked })
    }

    /**
     * The status goes from delivered to read only once Bob opens the chat.
     */
    @Test
    fun j13TextGoesToBobAndIsReadWhenHeOpensTheChat() {
        val alice = chatWithBob()
        send("Hello, Bob")
        // Bob has not opened the chat yet, so delivered is the furthest status the message can
        // reach here.
        waitForStatus("Hello, Bob", Message.delivered)
        bob("open https://share.example/u/$alice", until = "Send message")
        bob("tap Send message", until = "Hello, Bob")
        waitForStatus("Hello, Bob", Message.read)
    }

    /**
     * Bob's message raises a notification, plays the incoming sound because the app is in front,
     * and opens the chat when tapped.
     */
    @Test
    fun j14AMessageFromBobIsShownAndNotified() {
        val alice = signUp()
        peer()
        // Reads Connection's private soundPool by reflection, so the shadow can report which
        // sounds played.
        val sounds = shadowOf(Connection::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(Connection.instance) as SoundPool)
        // Reports the incoming sound as loaded, so a play request for it is recorded.
        sounds.notifyResourceLoaded(R.raw.message_in, true)
        bobSends(alice, "Are you free tonight?")
        waitFor("notification \"@$bob\" \"Are you free tonight?\"")
        // The app is in front, so the incoming sound plays as well.
        assertTrue(sounds.wasResourcePlayed(R.raw.message_in))
        // Android shows no notification posted on a channel that the app did not create.
        val manager = app.getSystemService(NotificationManager::class.java)
        // Every active notification must use a channel that exists in the manager.
        assertTrue(manager.activeNotifications.all { manager.getNotificationChannel(it.notification.channelId) != null })
        waitForRow("Are you free tonight?")
        val received = query { it.where(Message::class.java).equalTo("author", bob).findFirst()!!.verifyLevel }
        // A message from Bob's single device is expected at the common verify level.
        assertEquals(Message.VERIFY_COMMON, received)
        host.tap("notification Are you free tonight?")
        // The composer's hint shows that the tap opened the chat.
        waitFor("hint \"Message\"")
    }

    /**
     * A reply carries its quote to Bob, and the quoted message can still be found when several
     * messages share one second.
     */
    @Test
    fun j15ReplyCarriesTheQuotedMessage() {
        val alice = chatWithBob()
        send("Lunch at noon?")
        host.tap("Lunch at noon?")
        host.tap("Reply")
        host.type("Message", "Or at one")
        tapIcon(SEND)
        waitFor("Or at one")
        // Among messages of one second the quoted one is still found (a tap on a quote scrolls to it).
        send("Or at two")
        val lunch = query { it.where(Message::class.java).findAll().first { m -> m.text == "Lunch at noon?" }.id }
        // Sets every message to the same time. A lookup by time alone would then find the first
        // message, not the quoted one.
        query { realm -> realm.executeTransaction { r -> r.where(Message::class.java).findAll().forEach { it.time = 1_700_000_000 } } }
        val adapter = views().filterIsInstance<RecyclerView>().first { it.adapter is BubbleMessagesAdapter }.adapter as BubbleMessagesAdapter
        // findMessagePosition must return the index of the message with that id, not of the first
        // message with that time.
        assertEquals(adapter.data!!.indexOfFirst { it.id == lunch }, adapter.findMessagePosition(lunch, 1_700_000_000))
        bob("open https://share.example/u/$alice", until = "Send message")
        val shown = bob("tap Send message", until = "Or at one")
        // Bob's screen shows the quote and the reply on one line, that is, in one bubble.
        assertTrue(shown, shown.lines().any { "\"Lunch at noon?\" \"Or at one\"" in it })
    }

    /**
     * An edited text replaces the old one in Bob's chat as well.
     */
    @Test
    fun j16EditedTextReplacesTheOldOneOnBothPhones() {
        val alice = chatWithBob()
        send("See you at 6")
        host.tap("See you at 6")
        host.tap("Edit")
        host.type("Message", "See you at 7")
        tapIcon(SEND)
        waitFor("See you at 7")
        bob("open https://share.example/u/$alice", until = "Send message")
        val shown = bob("tap Send message", until = "See you at 7")
        // Notification lines may still hold the first text, so only chat lines are checked.
        assertTrue(shown, shown.lines().none { "See you at 6" in it && !it.startsWith("notification") })
    }

    /**
     * The Copy menu item puts the message text on the clipboard.
     */
    @Test
    fun j17CopyPutsTheTextOnTheClipboard() {
        chatWithBob()
        send("The code is 4711")
        host.tap("The code is 4711")
        host.tap("Copy")
        waitFor("clipboard \"The code is 4711\"")
    }

    /**
     * Delete removes the message both from the screen and from Realm.
     */
    @Test
    fun j18DeleteRemovesTheMessageFromThisPhone() {
        chatWithBob()
        send("Wrong chat, sorry")
        host.tap("Wrong chat, sorry")
        host.tap("Delete")
        host.settle(500)
        assertTrue(!screen().contains("Wrong chat, sorry"))
        // Null means no stored message has that text.
        assertEquals(null, status("Wrong chat, sorry"))
    }

    /**
     * A message refused while Bob blocks Alice is marked broken, and "Send again" delivers it
     * after he unblocks.
     */
    @Test
    fun j19AMessageBobCouldNotTakeIsSentAgain() {
        val alice = chatWithBob()
        bob("open https://share.example/u/$alice", until = "Block")
        // Waits for "Unblock" so the block is in force before Alice sends.
        bob("tap Block", until = "Unblock")
        send("Knock knock")
        waitForStatus("Knock knock", Message.broken)
        bob("tap Unblock", until = "Block")
        host.tap("Knock knock")
        host.tap("Send again")
        // Delivered only after the resend, because Bob now takes messages.
        waitForStatus("Knock knock", Message.delivered)
        bob("tap Send message", until = "Knock knock")
    }

    /**
     * Carol's presence and typing show under her name once her phone comes online, and Alice's
     * typing reaches Carol.
     */
    @Test
    fun j20TheContactsPresenceAndTypingShowUnderHerName() {
        val alice = signUp()
        val (carol, token) = carol()
        host.open("https://share.example/u/$carol")
        host.tap("Send message")
        waitFor("Message")
        // Her Information page, opened from the chat's header photo and left, leaves the chat following her.
        host.tap(screen().lines().first { it.endsWith(" image tappable") }.substringBefore(' '))
        // "Devices" shows that her Information page is open.
        waitFor("Devices")
        host.back()
        val socket = online(token)
        val told = AtomicBoolean()
        // Records any update event that mentions typing, which means Alice's typing was sent to
        // Carol.
        socket.on("update") { if ("typing" in it[0].toString()) told.set(true) }
        waitFor("online")
        // A partial text, not sent, which only starts the typing signal.
        host.type("Message", "Hel")
        waitFor { told.get() }
        // Carol now types back to Alice.
        socket.emit("typing", """{"login":"$alice"}""")
        waitFor("typing…", 2_500)
        socket.close()
    }

    /**
     * A voice message is recorded for about a second, sent, and delivered.
     */
    @Test
    fun j21VoiceMessageIsRecordedAndSent() {
        chatWithBob()
        // The first mic tap asks for the microphone; the second, after the grant, starts
        // recording.
        tapIcon(MIC)
        host.answer(true)
        tapIcon(MIC)
        waitFor("Recording…")
        host.settle(1000)
        tapIcon(SEND)
        waitFor("Message")
        // The voice message is found by its type, because it has no text to search by.
        waitFor { query { it.where(Message::class.java).equalTo("type", Message.voice).findFirst()?.status } == Message.delivered }
    }

    /**
     * Bob records and sends a voice message; on Alice's phone, a tap on the bubble's play control
     * starts playback of its file.
     */
    @Test
    fun j22ReceivedVoiceMessagePlays() {
        val alice = signUp()
        peer()
        bobSends(alice, "Listen")
        bob("tap ${bobLine(MIC)}")
        // Bob is asked for the microphone only the first time.
        if (peer!!.screen.any { it.startsWith("permission request") }) bob("allow")
        bob("tap ${bobLine(MIC)}", until = "Recording…")
        bob("wait 1000", "tap ${bobLine(SEND)}")
        waitForRow("Voice message")
        host.tap("@$bob")
        // Waits until the voice file has a uri, since there is nothing to play before it is
        // stored.
        waitFor { query { it.where(Voice::class.java).findFirst()?.uri?.isNotEmpty() } == true }
        host.settle(500)
        val voice = bubbles().last()
        // The play control is drawn by the bubble, 74 dp from its left and 24 dp above its bottom,
        // so it is tapped by coordinates.
        tapAt(voice, 74f, voice.height / voice.resources.displayMetrics.density - 24)
        // The player must report this message's uri as playing.
        assertTrue(AudioPlayer.isNowPlay(query { it.where(Message::class.java).equalTo("type", Message.voice).findFirst()!!.uri }))
    }

    /**
     * A gallery photo sent with a caption is delivered and shows on Bob's phone.
     */
    @Test
    fun j23PhotoFromTheGalleryWithACaption() {
        chatWithBob()
        tapIcon(ADD)
        host.tap("Gallery")
        host.answer(true)
        host.pick(photo("cat.jpg"))
        host.type("Message", "A cat")
        tapIcon(SEND)
        waitFor("A cat")
        waitForStatus("A cat", Message.delivered)
        // Bob's chat is still open from chatWithBob's search, so he only waits for the caption.
        bob(until = "A cat")
    }

    /**
     * A picked file is sent as a document and Bob sees its name.
     */
    @Test
    fun j24FileIsSentWithItsName() {
        val alice = chatWithBob()
        tapIcon(ADD)
        host.tap("File")
        host.answer(true)
        host.pick(File(app.cacheDir, "notes.txt").apply { writeText("the notes") })
        waitFor("notes.txt")
        // Found by the document type, since the message shows the file name and has no text of its
        // own.
        waitFor { query { it.where(Message::class.java).equalTo("type", Message.document).findFirst()?.status } == Message.delivered }
        bob("open https://share.example/u/$alice", until = "Send message")
        bob("tap Send message", until = "notes.txt")
    }

    /**
     * A photo from Bob opens in the full-screen viewer, which stays open when the system makes it
     * again.
     */
    @Test
    fun j25ReceivedPhotoOpensFullScreen() {
        val alice = signUp()
        peer()
        bobSends(alice, "Look")
        // Bob's first message opened his chat, so the attach sheet is reachable there.
        bobAttaches("Gallery", photo("view.jpg"))
        bob("type Message The view")
        bob("tap ${bobLine(SEND)}", until = "The view")
        waitForRow("The view")
        host.tap("@$bob")
        // Waits for the downloaded file, without which the viewer has nothing to show.
        waitFor { query { it.where(Photo::class.java).findFirst()?.localUri?.isNotEmpty() } == true }
        host.settle(500)
        val photo = bubbles().last()
        // The photo area is tapped at 120 dp from the left and 40 dp above the bubble's bottom.
        tapAt(photo, 120f, photo.height / photo.resources.displayMetrics.density - 40)
        // The line "== PhotoViewActivity" shows that the viewer is in front.
        waitFor("== PhotoViewActivity")
        // Made again by the system (the phone turned): the viewer stays on the photo.
        assertFalse(Robolectric.buildActivity(PhotoViewActivity::class.java, host.activity!!.intent).setup().recreate().get().isFinishing)
    }

    /**
     * A document from Bob is downloaded by a first tap on its icon and opened in another app by a
     * second tap.
     */
    @Test
    fun j26ReceivedDocumentIsDownloadedThenOpened() {
        val alice = signUp()
        peer()
        bobSends(alice, "The minutes")
        bobAttaches("File", File(app.cacheDir, "minutes.txt").apply { writeText("minutes of the meeting") })
        // Waits until the file shows on Bob's screen, so the document has been sent.
        bob(until = "minutes.txt")
        waitForRow("Document")
        host.tap("@$bob")
        waitFor("minutes.txt")
        val document = bubbles().last()
        val icon = document.height / document.resources.displayMetrics.density - 24
        // The first tap starts the download.
        tapAt(document, 74f, icon)
        // The second tap must come after the stored document has a local uri, or it would start
        // the download again.
        waitFor { query { it.where(Document::class.java).findFirst()?.localUri?.isNotEmpty() } == true }
        // The bubbles are read again, because the bubble may be bound afresh after the download.
        tapAt(bubbles().last(), 74f, icon)
        // The last intent sent outside the app is expected to view the file.
        val open = host.external.last()
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Reading through the intent's uri must give the file's original content.
        assertEquals("minutes of the meeting", app.contentResolver.openInputStream(open.data!!)!!.reader().readText())
    }

    /**
     * "Save to Downloads" writes the file once with a "ghostly-" prefix; a second save only shows
     * a toast.
     */
    @Test
    fun j27AttachmentIsSavedToDownloadsOnce() {
        chatWithBob()
        tapIcon(ADD)
        host.tap("File")
        host.answer(true)
        host.pick(File(app.cacheDir, "plan.txt").apply { writeText("the plan") })
        waitFor("plan.txt")
        host.tap("plan.txt")
        host.tap("Save to Downloads")
        // The file saved from "plan.txt" is expected as "ghostly-plan.txt" in the public Downloads
        // dir.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ghostly-plan.txt")
        // Waits for content, because the file may appear empty before the copy ends.
        waitFor { saved.length() > 0 }
        assertEquals("the plan", saved.readText())
        host.tap("plan.txt")
        host.tap("Save to Downloads")
        waitFor("toast \"This file is already in Downloads\"")
    }

    /**
     * Clear chat removes the messages; Delete contact then removes the chat from the list.
     */
    @Test
    fun j28ClearChatThenDeleteTheContact() {
        chatWithBob()
        send("Old news")
        host.back()
        host.back()
        tapIcon(CHATS)
        waitFor("Old news")
        // A long press on Bob's row opens the chat's menu.
        host.hold("@$bob")
        host.tap("Clear chat")
        host.settle(500)
        assertTrue(!screen().contains("Old news"))
        assertEquals(null, status("Old news"))
        host.hold("@$bob")
        host.tap("Delete contact")
        // With the only chat gone, the list shows its empty state.
        waitFor("Nothing to show yet")
    }

    /**
     * Text shared from another app goes to the chat picked in the chooser and is delivered.
     */
    @Test
    fun j29TextSharedFromAnotherAppGoesToTheChatPicked() {
        chatWithBob()
        send("Hi")
        // Only text is shared, no files.
        host.share("https://example.org/recipe", emptyList())
        waitFor("Choose a chat")
        host.tap("@$bob")
        waitFor("https://example.org/recipe")
        waitForStatus("https://example.org/recipe", Message.delivered)
    }

    /**
     * With no chat yet, the chooser shows its empty state.
     */
    @Test
    fun sharingBeforeAnyChatSaysThereIsNothingToShow() {
        signUp()
        host.share("https://example.org/recipe", emptyList())
        waitFor("Choose a chat")
        waitFor("Nothing to show yet")
    }

    /**
     * Once Carol's verified device is gone from the server, her chat warns about changed keys, and
     * opening her devices clears the warning.
     */
    @Test
    fun j33WarningWhenAVerifiedDeviceOfTheContactIsGone() {
        signUp()
        val (carol, token) = carol()
        // Carol's phone is online, so her device is listed on her Devices page.
        val socket = online(token)
        host.open("https://share.example/u/$carol")
        host.tap("Devices")
        waitFor("Devices")
        // Her device is the last tappable row that is neither an icon nor the user's own
        // fingerprint.
        host.tap(screen().lines().last { it.contains("tappable") && !it.contains("ic_") && !it.contains("My fingerprint") }.substringBefore(' '))
        host.swipe(true)
        // The sheet takes no tap while it still moves: the user taps the switch again.
        repeat(3) { screen().lines().lastOrNull { "[ ]" in it }?.let { host.tap(it.substringBefore(' ')) } }
        // "[x]" shows that her device is marked verified.
        waitFor("[x]")
        host.back()
        host.back()
        host.tap("Send message")
        waitFor("Message")
        // Carol's phone goes offline, then her session there is ended (as the app's log out does).
        socket.close()
        host.settle(1000)
        // Logging out on the server ends her session, so the verified device is no longer among
        // her devices.
        api("security/auth/logout", token = token)
        waitFor("Your contact's keys have changed. Tap to check their devices.")
        host.tap("Your contact's keys have changed. Tap to check their devices.")
        waitFor("Devices")
        // Opening the Devices page sets her warn level back to 0.
        assertEquals(0, query { it.where(Profile::class.java).equalTo("login", carol).findFirst()!!.warnLevel })
    }

    /**
     * The menu of a received message tells how it is signed and opens the sender's device
     * fingerprints.
     */
    @Test
    fun j34MessageMenuTellsHowItIsSignedAndOpensTheDevices() {
        val alice = signUp()
        peer()
        bobSends(alice, "Signed")
        waitForRow("Signed")
        host.tap("@$bob")
        host.tap("Signed")
        host.tap("Signed by one of the sender's devices")
        // The Devices screen shows a tappable fingerprint of eight two-digit hex groups.
        assertTrue(Regex("\"([0-9A-F]{2} ){8}\" tappable").containsMatchIn(waitFor("Devices")))
    }

    // The rules the jobs rest on.

    @Test
    fun blankTextIsNotSentAndAFileOverTheLimitSaysSo() {
        // Blank text is not sent, and a file one byte over the limit is refused with a toast.
        chatWithBob()
        host.type("Message", "   ")
        tapIcon(SEND)
        // Only spaces, so no message may be stored.
        assertEquals(0, query { it.where(Message::class.java).findAll().size })
        host.type("Message", "")
        tapIcon(ADD)
        host.tap("File")
        host.answer(true)
        // Writing one byte at offset 33554432 makes the file 33554433 bytes long, one byte over 32
        // × 1024 × 1024.
        host.pick(File(app.cacheDir, "big.bin").apply { outputStream().use { out -> out.channel.write(java.nio.ByteBuffer.allocate(1), 33554432) } })
        waitFor("toast \"The file could not be attached. Files of up to 32")
        // The refused file leaves no message behind either.
        assertEquals(0, query { it.where(Message::class.java).findAll().size })
    }
}

/**
 * Drawable names of the icon buttons, which have no text and are found on the screen by these
 * names.
 */
private const val SEND = "ic_round_arrow_upward_24px"
private const val MIC = "ic_mic_black_24dp"
private const val ADD = "ic_round_add_24px"
private const val CHATS = "ic_outline_chat_bubble_outline_24px"
