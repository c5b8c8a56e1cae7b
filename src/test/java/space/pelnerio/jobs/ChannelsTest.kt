/*
 * Runs the channel, article, feed, comment and notification jobs through the UI, while a local
 * HTTP helper acts as other users or the external editor page. This api takes the method first,
 * sends the token in an x-token header, and writes the parameters into the body for every method
 * but GET. channelWithArticle creates a channel and one article and returns the article's link,
 * which the share and article URLs are built from. tapIcon finds icon buttons by drawable name in
 * the screen dump, and touch sends a raw lift for views that ignore clicks. Tests that wait on the
 * server poll for at most 10 seconds.
 */
package space.pelnerio.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import space.pelnerio.JobTest
import space.pelnerio.api.ChannelApi
import space.pelnerio.ghostly.model.ArticleCommentData
import space.pelnerio.ghostly.items.CommentTreeView
import space.pelnerio.ghostly.model.ArticleCommentUser
import space.pelnerio.ghostly.navigation.activities.MessengerActivity
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.ui.LaunchActivity
import space.pelnerio.ghostly.view.NotificationsCounterView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Channels, articles, the feed and notifications (J35-J48). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChannelsTest : JobTest() {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Article body format: "map" lists the block keys in display order, and "data" holds each
     * block by key. j48 waits for this paragraph's text.
     */
    private val body = """{"map":["a"],"data":{"a":{"type":"p","content":"The body of the article."}}}"""

    /** stubs/server's API over HTTPS, as another user's phone or the external editor's page calls it. */
    private fun api(method: String, path: String, vararg params: Pair<String, String>, token: String? = Auth.token): JsonObject {
        // The path goes into the URL unencoded, so logins and links are used as they are.
        val connection = URL("https://messenger.example/api/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The token defaults to Auth.token read at call time. Passing null sends no header, as
        // registration needs.
        token?.let { connection.setRequestProperty("x-token", it) }
        // A GET sends no body, so parameters given with GET are dropped. The GET calls here pass
        // none.
        if (method != "GET") {
            connection.doOutput = true
            connection.outputStream.use { out -> out.write(params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        }
        // As with the top-level api, an error status throws from inputStream and fails the test.
        return Parser().parse(StringBuilder(connection.inputStream.reader().readText())) as JsonObject
    }

    /** Another user, signed up on the server directly; returns the token. */
    private fun otherUser(login: String = newLogin("other")) =
        api("POST", "security/auth/register", "login" to login, "password" to "secret123", token = null)["token"] as String

    /** A new channel of the token's user with one article made through the editor endpoint; returns "@channel/link". */
    private fun channelWithArticle(url: String, title: String, html: String = body, token: String? = Auth.token): String {
        // Channel creation must succeed, or the article call below would fail with a less clear
        // error.
        assertEquals(true, api("PUT", "channel", "title" to "Channel $url", "url" to url, token = token)["success"])
        return api("POST", "editor/article", "channel" to url, "title" to title, "html" to html, token = token)["link"] as String
    }

    /** Taps the view that shows the drawable [icon] (the tabs and icon buttons have no text). */
    private fun tapIcon(icon: String) = host.tap(screen().lines().first { " $icon " in "$it " }.substringBefore(' '))

    /** A finger lifted on [view], for the views that act on touches rather than clicks. */
    private fun touch(view: View) {
        // One ACTION_UP at (1,1) with the same down and event time, with no ACTION_DOWN before it.
        // This is enough for views that act on the lift.
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
        host.settle(300)
    }

    /**
     * The text of the latest toast. Callers settle first so the toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Search, tap the result, then wait for the channel's "Articles" tab, so the channel screen is
     * open on return.
     */
    private fun searchAndOpen(query: String, title: String) {
        tapIcon("ic_search_black_24dp")
        host.type("Search people and channels", query)
        waitFor(title)
        host.tap(title)
        waitFor("Articles")
    }

    @Test
    fun j35FeedShowsTheSubscribedChannelsArticlesOnPull() {
        signUp()
        // The creator counts as the channel's first subscriber (j37 shows "1 subscriber"), so its
        // article enters the feed, but only after a pull.
        channelWithArticle(newLogin("feed"), "Morning digest")
        tapIcon("ic_outline_library_books_24px")
        waitFor("Nothing to show yet")
        host.pull(null)
        waitFor("Morning digest")
    }

    @Test
    fun j36DiscoverShowsPopularChannelsAndSearchFindsPeopleAndChannels() {
        val login = signUp()
        val url = newLogin("found")
        channelWithArticle(url, "Found story")
        tapIcon("ic_search_black_24dp")
        waitFor("Popular articles")
        assertTrue(screen().contains("Popular channels"))
        // With only two characters typed, no "Channels" section appears within 800 ms. The full
        // link then finds the channel.
        host.type("Search people and channels", url.take(2))
        host.settle(800)
        assertFalse(screen().contains("Channels"))
        host.type("Search people and channels", url)
        waitFor("Channel $url")
        host.type("Search people and channels", login)
        waitFor("@$login")
        assertTrue(screen().contains("People"))
        // Clearing the query brings back the popular lists.
        host.type("Search people and channels", "")
        waitFor("Popular articles")
    }

    @Test
    fun j37ChannelShowsItsHeaderAndArticlesFromTheFeed() {
        signUp()
        val url = newLogin("view")
        channelWithArticle(url, "Channel story")
        tapIcon("ic_outline_library_books_24px")
        host.pull(null)
        waitFor("Channel story")
        host.tap("Channel $url")
        val shown = waitFor("1 subscriber")
        // The owner's header carries the subscriber count, the articles tab, the story and the
        // settings icon.
        assertTrue(shown, "Articles" in shown && "Channel story" in shown && "ic_settings_black_24dp" in shown)
    }

    @Test
    fun j38SubscribeBringsTheArticlesIntoTheFeedAndUnsubscribeTakesThemOut() {
        val url = newLogin("sub")
        // Another user owns this channel, so the signed-up user starts unsubscribed: 1 subscriber
        // is the owner, and subscribing makes 2.
        channelWithArticle(url, "Subscribed story", token = otherUser())
        signUp()
        searchAndOpen(url, "Channel $url")
        host.tap("Subscribe")
        waitFor("2 subscribers")
        assertTrue(screen().contains("Unsubscribe"))
        tapIcon("ic_outline_library_books_24px")
        waitFor("Subscribed story")
        searchAndOpen(url, "Channel $url")
        host.tap("Unsubscribe")
        waitFor("1 subscriber")
        tapIcon("ic_outline_library_books_24px")
        waitFor("Nothing to show yet")
    }

    @Test
    fun j39SubscriptionsListTheChannelsSubscribedTo() {
        val url = newLogin("list")
        channelWithArticle(url, "Listed story", token = otherUser())
        signUp()
        // Subscribes through the API with the signed-up user's token, so the UI only has to list
        // the channel.
        api("PUT", "channel/$url/subscription")
        tapIcon("ic_outline_library_books_24px")
        tapIcon("ic_settings_black_24dp")
        host.tap("Subscriptions")
        waitFor("Channel $url")
        host.tap("Channel $url")
        waitFor("Listed story")
    }

    @Test
    fun j40CreateChannelOpensTheNewChannel() {
        signUp()
        val url = newLogin("new")
        tapIcon("ic_outline_library_books_24px")
        tapIcon("ic_settings_black_24dp")
        host.tap("Create channel")
        host.type("Channel name", "Brand new")
        // Masking with TYPE_MASK_CLASS keeps only the input class, ignoring flags such as
        // capitalisation.
        assertEquals(InputType.TYPE_CLASS_TEXT, views().filterIsInstance<EditText>().first { it.text.toString() == "Brand new" }.inputType and InputType.TYPE_MASK_CLASS)
        // After the name is typed, the link field is the only input still empty in the dump, and
        // its id is the first word of that line.
        host.type(screen().lines().first { it.endsWith("input \"\"") }.substringBefore(' '), url)
        host.tap("Create channel")
        val shown = waitFor("1 subscriber")
        assertTrue(shown, "Brand new" in shown && "Unsubscribe" in shown)
    }

    @Test
    fun j41OwnerEditsTheChannelAndItsPhoto() {
        signUp()
        val url = newLogin("edit")
        channelWithArticle(url, "Edited story")
        searchAndOpen(url, "Channel $url")
        tapIcon("ic_settings_black_24dp")
        waitFor("Edit channel")
        host.type("Channel name", "Renamed")
        host.type("Description", "What it is about")
        host.tap("Save changes")
        waitFor("Changes saved")
        // the photo: the user allows storage, picks an image in the gallery app, which hands it back
        host.tap("Edit")
        // Grants storage access. The gallery request then shows up among the external intents.
        host.answer(true)
        assertEquals(Intent.ACTION_PICK, host.external.last().action)
        // A text file named .png fails the upload with the connection message, and the next pick
        // can follow.
        host.pick(File(app.cacheDir, "broken.png").apply { writeText("not an image") })
        waitFor("Something went wrong. Check your connection and try again.")
        host.tap("Edit")
        val image = File(app.cacheDir, "picked.png")
        // A valid 40×30 PNG, compressed at full quality.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        host.pick(image)
        // Polls the channel, settling before each read, while its photo path still starts with
        // "up/", for at most 10 seconds. The stored photo is then expected under "c/".
        val end = System.currentTimeMillis() + 10_000
        var channel: JsonObject
        do { host.settle(200); channel = api("GET", "channel/v2/$url")["channel"] as JsonObject }
        while ((channel["photo"] as String).startsWith("up/") && System.currentTimeMillis() < end)
        assertEquals("Renamed", channel["title"])
        assertEquals("What it is about", channel["description"])
        assertTrue(channel["photo"].toString(), (channel["photo"] as String).startsWith("c/"))
    }

    @Test
    fun j42OwnersPencilOpensTheExternalEditor() {
        signUp()
        val url = newLogin("pen")
        channelWithArticle(url, "Penned story")
        searchAndOpen(url, "Channel $url")
        tapIcon("ic_edit_black_24dp")
        val intent = host.external.last()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The pencil hands the editor link to an outside app rather than opening it in the app.
        assertEquals("https://blog-reader.example/resolve?t=editor", intent.dataString)
    }

    @Test
    fun j43ArticleShowsTextImagesGalleryAndVideoAndCountsTheView() {
        signUp()
        val url = newLogin("read")
        val html = """{"map":["h","p","i","g","v"],"data":{"h":{"type":"h1","content":"Big heading"},
            |"p":{"type":"p","content":"First <b>paragraph</b>."},"i":{"type":"img","src":"up/one.png","alt":"One picture"},
            |"g":{"type":"img","gallery":true,"src":["up/a.png","up/b.png"],"alt":"Two pictures"},
            |"v":{"type":"video","content":"abcdef"}}}""".trimMargin()
        // Five blocks: heading, paragraph, single image, two-image gallery and a video whose
        // content is its YouTube id.
        channelWithArticle(url, "Rich story", html)
        tapIcon("ic_outline_library_books_24px")
        host.pull(null)
        waitFor("Rich story")
        host.tap("Rich story")
        val shown = waitFor("First paragraph.")
        assertTrue(shown, "Big heading" in shown && "One picture" in shown)
        // head, h1, p, img, gallery, video, foot: the video block is the sixth row
        val list = views().filterIsInstance<RecyclerView>().first { views(it).any { v -> v is TextView && v.text.toString() == "Big heading" } }
        // Scrolling makes the sixth row bound, so findViewHolderForAdapterPosition can return it.
        list.scrollToPosition(5)
        host.settle(300)
        assertTrue(screen().contains("Two pictures"))
        // The video row's first child reacts to the touch, and its link is built from the block's
        // content "abcdef".
        touch((list.findViewHolderForAdapterPosition(5)!!.itemView as ViewGroup).getChildAt(0))
        assertEquals("https://youtube.com/watch?v=abcdef", host.external.last().dataString)
        // Opening the article once should have counted exactly one view on the server.
        val article = (api("GET", "channel/v2/$url")["articles"] as JsonArray<*>).first() as JsonObject
        assertEquals(1, article["views"])
    }

    @Test
    fun j44CommentReplyAndDelete() {
        val login = signUp()
        channelWithArticle(newLogin("talk"), "Talked story")
        tapIcon("ic_outline_library_books_24px")
        host.pull(null)
        waitFor("Talked story")
        host.tap("Talked story")
        waitFor("Comments")
        host.type("Write a comment", "First thought")
        tapIcon("ic_round_arrow_upward_24px")
        waitFor("First thought")
        host.tap("First thought")
        host.tap("Reply")
        // Reply fills the input with "@login " followed by a space, ready for the text.
        assertTrue(screen().contains("input \"@$login \""))
        host.type("Write a comment", "@$login second thought")
        tapIcon("ic_round_arrow_upward_24px")
        waitFor("@$login second thought")
        // The dump puts the comment author and the reply's mention next to each other, separated
        // by spaces.
        assertTrue(screen().contains("@$login    @$login"))
        // The reply's nesting line runs along its comment.
        assertTrue(views().filterIsInstance<CommentTreeView>().filter { it.isShown }.all { it.height > 0 })
        // at the words' end: the mention before them is a link that a finger on it follows
        val words = views().filterIsInstance<TextView>().first { it.text.toString() == "@$login second thought" }
        // The tap point is 4 px inside the right edge, at half height. For a view at (100, 200)
        // that is 300×40, this gives "396,220".
        val at = IntArray(2).also { words.getLocationOnScreen(it) }
        host.tap("second thought", "${at[0] + words.width - 4},${at[1] + words.height / 2}")
        waitFor("Delete")
        host.tap("Delete")
        // Waits a second for the deletion to reach the list.
        host.settle(1000)
        assertFalse(screen().contains("second thought"))
        assertTrue(screen().contains("First thought"))
    }

    @Test
    fun j45ShareSendsTheChannelAndArticleLinksToTheChooser() {
        signUp()
        val url = newLogin("share")
        val link = channelWithArticle(url, "Shared story")
        // The last external intent must be a chooser, and the shared link is the text of the
        // intent it wraps.
        fun shared() = host.external.last().let { assertEquals(Intent.ACTION_CHOOSER, it.action)
            it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT) }
        searchAndOpen(url, "Channel $url")
        host.tap("Share")
        // The channel is shared by its url on share.example, and the article below by its link on
        // articles.example.
        assertEquals("https://share.example/$url", shared())
        host.tap("Shared story")
        waitFor("Comments")
        tapIcon("ic_baseline_reply_24px")
        assertEquals("https://articles.example/$link", shared())
    }

    @Test
    fun j46NotificationsOfMentionsAndCommentsWithTheBadge() {
        val login = signUp()
        val mine = channelWithArticle(newLogin("mine"), "My story")
        val other = otherUser()
        val theirs = channelWithArticle(newLogin("theirs"), "Their story", token = other)
        // "reply" "0" makes each a top-level comment: one on the user's own article and one
        // mentioning the user on someone else's.
        api("POST", "article/comments/$mine", "text" to "Nice story", "reply" to "0", token = other)
        api("POST", "article/comments/$theirs", "text" to "Look, @$login", "reply" to "0", token = other)
        // The badge is captured once and then polled until it counts both notifications, for at
        // most 10 seconds.
        val badge = views().filterIsInstance<NotificationsCounterView>().first()
        val end = System.currentTimeMillis() + 10_000
        while (badge.count != 2 && System.currentTimeMillis() < end) host.settle(200)
        assertEquals(2, badge.count)
        tapIcon("ic_outline_notifications_24px")
        val shown = waitFor("Look, @$login")
        assertTrue(shown, "Mentioned you" in shown && "Commented" in shown && "Nice story" in shown)
        // Opening the notifications tab resets the badge to zero.
        assertEquals(0, badge.count)
        host.tap("Look, @$login")
        waitFor("Comments")
        assertTrue(screen().contains("Look, @$login"))
    }

    @Test
    fun j47PushShowsTheNotificationThatOpensTheNotificationsTab() {
        signUp()
        // Settles a second after sign-up before the pushes arrive.
        host.settle(1000)
        host.push(mapOf("type" to "notification", "target" to "mention"))
        host.push(mapOf("type" to "messages", "count" to "3"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications
        // Both pushes are posted, in order: the mention by its label and the messages push by its
        // count.
        assertEquals(listOf("Mentioned you", "3"), posted.map { shadowOf(it).contentText.toString() })
        host.tap("notification Mentioned you")
        waitFor("No notifications yet")
        assertEquals(MessengerActivity::class.java, host.activity!!.javaClass)
    }

    @Test
    fun j48LinksOpenProfileArticleAndChannelOnlyWhenSignedIn() {
        // Launched with no account, so the link below cannot open its target yet.
        host.launch()
        // A name that ends in u: its article's path holds "u/" and is still an article.
        val url = newLogin("link") + "u"
        // The owner's login equals the channel url, so "u/$url" below opens that owner's profile.
        val link = channelWithArticle(url, "Linked story", token = otherUser(url))
        // Signed out, a channel link leaves the start screen in place.
        host.open("https://share.example/$url")
        assertEquals(LaunchActivity::class.java, host.activity!!.javaClass)
        host.tap("Sign up")
        host.type("Login", newLogin())
        host.type("Password", "secret123")
        host.tap("Sign up")
        waitFor("Chats")
        // Once signed up, the same kinds of links open the article, the channel and the profile.
        host.open("https://articles.example/$link")
        waitFor("The body of the article.")
        host.open("https://share.example/$url")
        waitFor("Channel $url")
        host.open("https://share.example/u/$url")
        waitFor("Information")
        assertTrue(screen().contains("@$url"))
    }

    @Test
    fun channelLinkAndNameRulesShowTheirMessages() {
        signUp()
        val taken = newLogin("taken")
        channelWithArticle(taken, "Taken story")
        tapIcon("ic_outline_library_books_24px")
        tapIcon("ic_settings_black_24dp")
        host.tap("Create channel")
        // The link field's id, found as the empty input on the create screen.
        val link = screen().lines().first { it.endsWith("input \"\"") }.substringBefore(' ')
        // Each value is typed over the last, and the toast is compared, with the typed value as
        // the failure label. "fine_link" passes the link rules, but the name is still empty, so it
        // gets "Error". A name is typed only before the taken link.
        for ((typed, message) in listOf("abc" to "The link must be at least 5 characters long",
                "Bad-Link" to "The link may contain only Latin letters, digits and underscores", "fine_link" to "Error", taken to "This link is already taken")) {
            if (typed == taken) host.type("Channel name", "A name")
            host.type(link, typed)
            host.tap("Create channel")
            host.settle(1000)
            assertEquals(typed, message, toast())
        }
        host.back()
        searchAndOpen(taken, "Channel $taken")
        val other = newLogin("other")
        // A second channel whose link is then offered to the first one, so renaming fails as
        // taken.
        api("PUT", "channel", "title" to "Other", "url" to other)
        tapIcon("ic_settings_black_24dp")
        waitFor("Edit channel")
        // The link field is found by its current text, the first channel's url.
        host.type(taken, other)
        host.tap("Save changes")
        host.settle(1000)
        assertEquals("This link is already taken", toast())
        // A name of one space is refused with "Error".
        host.type("Channel name", " ")
        host.tap("Save changes")
        assertEquals("Error", toast())
    }

    @Test
    fun commentsAreDeletableByTheirAuthorAndTheChannelOwnerOnly() {
        // Another user owns the channel and writes the first comment.
        val owner = otherUser()
        val link = channelWithArticle(newLogin("rights"), "Rights story", token = owner)
        api("POST", "article/comments/$link", "text" to "Owner speaks", "reply" to "0", token = owner)
        signUp()
        host.open("https://articles.example/$link")
        waitFor("Owner speaks")
        host.type("Write a comment", "Reader speaks")
        tapIcon("ic_round_arrow_upward_24px")
        waitFor("Reader speaks")
        host.tap("Owner speaks")
        // The quotes match a "Delete" label exactly, not the word inside other text.
        assertFalse(screen().contains("\"Delete\""))
        host.back()
        host.tap("Reader speaks")
        assertTrue(screen().contains("\"Delete\""))
    }

    @Test
    fun repliesNestTwoLevelsDeepAndOrphansComeToTheTop() {
        // A comment with [id] that replies to comment [reply]. 0 means top-level.
        fun comment(id: Int, reply: Int) = ArticleCommentData(id, ArticleCommentUser("user$id", "", ""), "text $id", 0, reply, canDelete = false)
        val grouped = ChannelApi.groupComments(arrayListOf(comment(1, 0), comment(2, 1), comment(3, 2), comment(4, 3), comment(5, 99), comment(6, 1)))
        // 2 replies to 1 (depth 1), 3 to 2 (depth 2), and 4 to 3 but stays at depth 2. 6 follows
        // 1's subtree. 5 points at a missing 99, so it comes last at depth 0.
        assertEquals(listOf(1 to 0, 2 to 1, 3 to 2, 4 to 2, 6 to 1, 5 to 0), grouped.map { it.id to it.deep })
        // replyName names the author of the comment replied to, so 4 gets "@user3". The root and
        // the orphan get null.
        assertEquals(listOf(null, "@user1", "@user2", "@user3", "@user1", null), grouped.map { it.replyName })
    }
}
