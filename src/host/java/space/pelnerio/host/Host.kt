package space.pelnerio.host

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.IntentFilter
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The host's part of the start, under Robolectric: it stands in for Android's activity manager (it starts the
 * activities the app asks for, brings back the one below when one finishes, hands back) and for the touch screen
 * (tap, hold, pull, type, back), for the notification shade (a tap on a notification) and for FCM (a push), and
 * prints or saves what the screen shows. It does nothing the app's own code should do. Intents for other apps
 * (browser, share sheet, pickers) are only recorded in [external].
 */
class Host {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val handles = ArrayList<View>()
    private var toastsSeen = 0
    private var clipSeen: String? = null
    private var notificationsSeen = emptyList<android.app.Notification>()
    private var answered: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null
    val external = ArrayList<Intent>()
    val activity: Activity? get() = stack.lastOrNull()?.get()

    init {
        // As Android does when the app's process starts: the manifest's content providers are created
        // (FirebaseInitProvider starts FirebaseApp, FileProvider serves the app's files). A new process holds no
        // FileProvider roots cached by an earlier one (under tests, another app data folder).
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // The device's other apps, which the host stands in for: a gallery and file picker, a camera, a file viewer.
        val packages = shadowOf(app.packageManager)
        fun other(name: String, vararg filters: IntentFilter) = ComponentName("org.example.$name", "org.example.$name.Main").let { c ->
            packages.addActivityIfNotPresent(c)
            filters.forEach { packages.addIntentFilterForActivity(c, it.apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        }
        other("gallery", IntentFilter(Intent.ACTION_PICK).apply { addDataType("image/*") }, IntentFilter(Intent.ACTION_GET_CONTENT).apply { addDataType("*/*") })
        other("camera", IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE))
        other("viewer", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("content"); addDataScheme("file"); addDataType("*/*") })
        // The device's media player plays any file it is given (a second of sound).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo() }
    }

    /** Starts the manifest's launcher activity, or [intent], as Android would on a tap of the app's icon or a link. */
    fun launch(intent: Intent? = null) {
        val launcher = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName).let {
            val info = app.packageManager.queryIntentActivities(it, 0).first().activityInfo
            it.setClassName(info.packageName, info.name)
        }
        start(launcher)
        settle()
    }

    /** A link tapped in another app: Android hands the VIEW intent to the activity whose intent filter takes it. */
    fun open(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { intent.setClassName(it.packageName, it.name) }
        launch(intent)
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
        val cls = name?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return // the system's dialog: see screen()
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
            external += intent
            println("(host) intent for another app: ${text(intent)}")
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) close(stack.last())
        val mode = runCatching { app.packageManager.getActivityInfo(intent.component!!, 0).launchMode }.getOrDefault(0)
        val existing = stack.indexOfFirst { it.get().javaClass == cls && !it.get().isFinishing }
        if (existing >= 0 && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || (mode == ActivityInfo.LAUNCH_SINGLE_TOP && existing == stack.size - 1))) {
            while (stack.size > existing + 1) close(stack.last())
            stack.last().pause().newIntent(intent).resume()
            return
        }
        stack.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        if (stack.size > 1) stack[stack.size - 2].stop()
    }

    /** An intent with its extras, and those of an intent it carries (a chooser's). */
    private fun text(intent: Intent): String = "$intent " +
        (intent.extras?.keySet()?.associateWith { intent.extras?.get(it).let { v -> if (v is Intent) text(v) else v } } ?: "")

    private fun close(controller: ActivityController<out Activity>) {
        stack.remove(controller)
        runCatching { controller.pause().stop().destroy() }
    }

    /** Lets the main looper run for [ms] of real time (background threads' answers arrive meanwhile), following
     *  the activities started and finished. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            follow()
            Thread.sleep(25)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        follow()
    }

    private fun follow() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            start(next)
        }
        var finished = false
        val top = stack.lastOrNull()
        for (c in stack.toList()) if (c.get().isFinishing) { close(c); finished = true }
        if (finished && stack.lastOrNull() !== top) stack.lastOrNull()?.let { runCatching { it.restart().resume() } }
    }

    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val below = stack.dropLast(1).map { it.get().window.decorView }
        return (field.get(instance) as List<View>).filter { it.isShown && it !in below }
    }

    private fun describe(v: View): String? {
        val id = idName(v)
        val parts = ArrayList<String>()
        when (v) {
            is EditText -> parts += "input \"${v.text}\"" + if (v.hint != null) " hint \"${v.hint}\"" else ""
            is CompoundButton -> parts += "${if (v.isChecked) "[x]" else "[ ]"} \"${v.text}\""
            is TextView -> if (!v.text.isNullOrEmpty()) parts += "\"${v.text}\"" else if (v.hint != null) parts += "hint \"${v.hint}\""
            is ImageView -> if (v.isClickable && v.drawable != null) parts += "image" + icon(v)
            is ViewGroup -> if (v.isClickable && all(v).none { it is TextView && !it.text.isNullOrEmpty() })
                parts += "button" + (all(v).firstOrNull { it is ImageView }?.let { icon(it as ImageView) } ?: all(v).map(::drawnIcon).firstOrNull { it.isNotEmpty() } ?: "")
            else -> drawnText(v).let { if (it.isNotEmpty()) parts += it.joinToString(" ") { t -> "\"$t\"" } else if (v.isClickable) parts += "button" + drawnIcon(v) }
        }
        if (parts.isEmpty() && !(v.isClickable && id != null)) return null
        if (id != null) parts += "id $id"
        if (v.isClickable && v !is EditText) parts += "tappable"
        if (!v.isEnabled) parts += "disabled"
        return parts.joinToString(" ")
    }

    /** The text a view draws on its canvas itself (the app's own views that have no TextView inside). */
    private fun drawnText(v: View): List<String> {
        if (v.width <= 0 || v.height <= 0 || v.javaClass.name.startsWith("android")) return emptyList()
        val texts = ArrayList<String>()
        val canvas = object : Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
            override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) { texts += text.substring(start, end) }
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) { texts += text.substring(start, end) }
            override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) { texts += String(text, index, count) }
            override fun drawTextRun(text: CharSequence, start: Int, end: Int, cs: Int, ce: Int, x: Float, y: Float, rtl: Boolean, paint: Paint) { texts += text.substring(start, end) }
            override fun drawTextRun(text: CharArray, index: Int, count: Int, cs: Int, cc: Int, x: Float, y: Float, rtl: Boolean, paint: Paint) { texts += String(text, index, count) }
        }
        runCatching { v.draw(canvas) }
        return texts.filter { it.isNotBlank() }.map { it.trim() }
    }

    /** The icon a view of the app's own draws itself (a round button's), named as in [icon]. */
    private fun drawnIcon(v: View): String = v.javaClass.declaredFields.firstOrNull { android.graphics.drawable.Drawable::class.java.isAssignableFrom(it.type) }
        ?.let { f -> f.isAccessible = true; (f.get(v) as? android.graphics.drawable.Drawable)?.let { name(shadowOf(it).createdFromResId) } } ?: ""

    private fun name(id: Int) = if (id ushr 24 != 0 && id != -1) " " + runCatching { app.resources.getResourceEntryName(id) }.getOrDefault("") else ""

    /** The name of the drawable resource an image shows, if it came from one. */
    private fun icon(v: ImageView): String {
        return name(v.drawable?.let { shadowOf(it).createdFromResId } ?: 0)
    }

    /** A resource id's name; ids made by View.generateViewId have none. */
    private fun idName(v: View) = if (v.id ushr 24 != 0 && v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    private fun walk(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE || v.alpha == 0f || (v.parent is View && !v.getGlobalVisibleRect(Rect()))) return
        describe(v)?.let { handles += v; out += "#${handles.size} $it" }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), out)
    }

    /** The visible views of every window, top window last, one a line, each with its handle #n. */
    fun screen(): List<String> {
        handles.clear()
        val out = ArrayList<String>()
        out += "== ${activity?.javaClass?.simpleName ?: "(no activity)"}"
        for (root in roots()) walk(root, out)
        activity?.let { shadowOf(it).lastRequestedPermission }?.takeIf { it !== answered }?.let {
            out += "permission request ${it.requestedPermissions.joinToString()} (allow / deny)"
        }
        // The status bar: the app's notifications that came since the last listing.
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).activeNotifications.map { it.notification }
        notifications.filter { it !in notificationsSeen }.forEach {
            out += "notification \"${it.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)}\" \"${it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)}\""
        }
        notificationsSeen = notifications
        // As Android 13's clipboard overlay shows what was just copied.
        (app.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip
            ?.getItemAt(0)?.text?.toString()?.takeIf { it != clipSeen }?.let { clipSeen = it; out += "clipboard \"$it\"" }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) out += "toast \"${ShadowToast.getTextOfLatestToast()}\""
        toastsSeen = toasts
        return out
    }

    private fun find(target: String): View {
        target.removePrefix("#").toIntOrNull()?.takeIf { target.startsWith("#") }?.let { return handles[it - 1] }
        screen()
        fun text(v: View) = when (v) { is TextView -> listOf(v.text?.toString(), v.hint?.toString()); is ViewGroup, is ImageView -> emptyList(); else -> drawnText(v) }
        val views = handles.reversed()
        return views.firstOrNull { v -> text(v).any { it.equals(target, true) } || idName(v) == target }
            ?: views.firstOrNull { v -> text(v).any { it?.contains(target, true) == true } }
            ?: error("no view \"$target\" on the screen")
    }

    private fun clickable(v: View, long: Boolean): View {
        var view: View? = v
        while (view != null && !(if (long) view.isLongClickable else view.isClickable)) view = view.parent as? View
        return view ?: v
    }

    /** A finger's tap: a touch down and up at the middle of the view's visible part, or with [at] at that point of
     *  the screen ("x,y" in pixels, as in a shot), dispatched to its window, so that whatever handles the touch (a
     *  click, a list's item, a touch listener) gets it. A view that shows no part on the screen is clicked. */
    fun tap(target: String, at: String? = null) {
        if (target.startsWith("notification ")) return tapNotification(target.removePrefix("notification "))
        val v = find(target)
        val visible = Rect()
        if (v.getGlobalVisibleRect(visible) && !visible.isEmpty) {
            val place = IntArray(2).also { v.getLocationInWindow(it) }
            val shown = Rect().also { v.getLocalVisibleRect(it) }
            val window = IntArray(2).also { v.rootView.getLocationOnScreen(it) }
            val point = at?.split(",")?.mapIndexed { i, n -> n.trim().toFloat() - window[i] }
            val x = point?.get(0) ?: (place[0] + shown.exactCenterX())
            val y = point?.get(1) ?: (place[1] + shown.exactCenterY())
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0)
                v.rootView.dispatchTouchEvent(event)
                event.recycle()
            }
        } else clickable(v, false).performClick()
        settle(300)
    }

    /** The notification shade: a tap on the app's notification whose title or text holds [text] sends its content
     *  intent, and takes the notification away if it cancels itself when tapped. */
    private fun tapNotification(text: String) {
        val manager = app.getSystemService(android.app.NotificationManager::class.java)
        val posted = manager.activeNotifications.lastOrNull { posted ->
            listOf(android.app.Notification.EXTRA_TITLE, android.app.Notification.EXTRA_TEXT)
                .any { posted.notification.extras.getCharSequence(it)?.contains(text, true) == true }
        } ?: error("no notification \"$text\"")
        posted.notification.contentIntent?.send()
        if (posted.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
        settle()
    }

    /** FCM's part: the manifest's messaging service is created, as Android does, and handed a data message. */
    fun push(data: Map<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val name = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo?.name ?: error("no messaging service")
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>, intent).create()
        service.get().onMessageReceived(RemoteMessage.Builder("${app.packageName}@push").setData(data).build())
        service.destroy()
        settle()
    }

    fun hold(target: String) { clickable(find(target), true).performLongClick(); settle(300) }

    fun type(target: String, text: String) {
        val v = find(target) as? EditText ?: error("\"$target\" is not an input")
        v.requestFocus()
        v.setText(text)
        v.setSelection(v.text.length)
        settle(100)
    }

    /** A finger drawn up (or down) across the top window, from three quarters of its height to a quarter. */
    fun swipe(up: Boolean) {
        val root = roots().last()
        val x = root.width / 2f
        val (from, to) = if (up) root.height * 0.75f to root.height * 0.25f else root.height * 0.25f to root.height * 0.75f
        val time = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0))
        for (i in 1..10) root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, to, 0))
        settle(500)
    }

    /** Pull to refresh on the list that holds [target] (or the first one on the screen). */
    fun pull(target: String?) {
        var v: View? = target?.let { find(it) }
        while (v != null && v !is SwipeRefreshLayout) v = v.parent as? View
        val layout = (v ?: roots().flatMap { all(it) }.first { it is SwipeRefreshLayout }) as SwipeRefreshLayout
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener?)?.onRefresh()
    }

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun back() {
        val dialog: Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        if (dialog != null && roots().lastOrNull() == dialog.window?.decorView) dialog.onBackPressed()
        else activity?.onBackPressed()
        settle(300)
    }

    /** The user's answer to the system's permission dialog: granted or not, the result goes to the activity. */
    fun answer(allow: Boolean) {
        val a = activity ?: error("no activity")
        val request = shadowOf(a).lastRequestedPermission?.takeIf { it !== answered } ?: error("no permission request")
        answered = request
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        settle(300)
    }

    /** What the other app (gallery, camera, file picker) the app last asked hands back: [file], or nothing (cancel). */
    fun pick(file: File?) {
        val request = external.lastOrNull() ?: error("no other app was asked")
        external.remove(request)
        val data = when {
            file == null -> null
            request.action == MediaStore.ACTION_IMAGE_CAPTURE -> Intent().also {
                val out = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                app.contentResolver.openOutputStream(out)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
            }
            else -> Intent().setData(Uri.fromFile(file.absoluteFile))
        }
        shadowOf(activity).receiveResult(request, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        settle(300)
    }

    /** Another app shares [text] or, with files, images into this one (its share sheet's pick of this app). */
    fun share(text: String, images: List<File>) {
        val uris = images.map { Uri.fromFile(it.absoluteFile) }
        val intent = when (uris.size) {
            0 -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            1 -> Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uris[0])
            else -> Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        val info = app.packageManager.queryIntentActivities(intent.setPackage(app.packageName), 0).first().activityInfo
        launch(intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Saves the screen, every window drawn where it sits, as a PNG. */
    fun shot(file: File) {
        val windows = roots()
        val width = windows.maxOf { it.width }.coerceAtLeast(1)
        val height = windows.maxOf { it.height }.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (root in windows) {
            val params = root.layoutParams as? WindowManager.LayoutParams
            val gravity = params?.gravity ?: 0
            val top = when {
                gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM -> height - root.height
                gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.CENTER_VERTICAL -> (height - root.height) / 2
                else -> 0
            }
            canvas.save()
            canvas.translate(((width - root.width) / 2).toFloat(), top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs one typed line; returns false for an unknown command. */
    fun run(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val arg = words.getOrNull(1) ?: ""
        when (words[0]) {
            "tap" -> Regex("(.*?)\\s+@(\\d+,\\d+)").matchEntire(arg).let { if (it == null) tap(arg) else tap(it.groupValues[1], it.groupValues[2]) }
            "hold" -> hold(arg)
            "pull" -> pull(arg.ifEmpty { null })
            "type" -> {
                val (target, text) = splitTarget(arg)
                type(target, text)
            }
            "open" -> open(arg)
            "push" -> push(arg.split(Regex("\\s+")).filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") })
            "back" -> back()
            "launch" -> launch()
            "swipe" -> swipe(arg != "down")
            "allow", "deny" -> answer(words[0] == "allow")
            "pick" -> pick(arg.ifEmpty { null }?.let { File(it) })
            "share" -> if (arg.startsWith("image ")) share("", arg.removePrefix("image ").trim().split(Regex("\\s+")).map { File(it) }) else share(arg, emptyList())
            "wait" -> settle(arg.toLongOrNull() ?: 1000)
            "screen" -> {}
            "shot" -> shot(File(arg.ifEmpty { "screen.png" }))
            else -> return false
        }
        return true
    }

    /** `type "Login" anna` or `type Login anna`: a target of several words is quoted. */
    private fun splitTarget(arg: String): Pair<String, String> =
        if (arg.startsWith("\"")) {
            val end = arg.indexOf('"', 1)
            arg.substring(1, end) to arg.substring(end + 1).trim()
        } else arg.substringBefore(' ') to arg.substringAfter(' ', "")
}
