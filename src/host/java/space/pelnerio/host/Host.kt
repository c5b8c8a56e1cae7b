package space.pelnerio.host

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
 * (tap, hold, pull, type, back), and prints or saves what the screen shows. It does nothing the app's own code
 * should do. Intents for other apps (browser, share sheet, pickers) are only recorded in [external].
 */
class Host {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val handles = ArrayList<View>()
    private var toastsSeen = 0
    val external = ArrayList<Intent>()
    val activity: Activity? get() = stack.lastOrNull()?.get()

    init {
        // As Android does when the app's process starts: the manifest's content providers are created
        // (FirebaseInitProvider starts FirebaseApp, FileProvider serves the app's files).
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // Another app on the phone, a gallery and file picker: it answers ACTION_PICK and ACTION_GET_CONTENT (see [pick]).
        val picker = ComponentName("space.pelnerio.host", "Picker")
        shadowOf(app.packageManager).addActivityIfNotPresent(picker)
        shadowOf(app.packageManager).addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_PICK).apply {
            addAction(Intent.ACTION_GET_CONTENT); addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*")
        })
    }

    /** The permission dialog's "Allow": grants what the top activity asked for and hands the answer back. */
    fun allow() {
        val a = activity ?: return
        val request = shadowOf(a).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        settle(300)
    }

    /** The picker's answer: [file] handed back, as a file Uri, for the last intent sent to another app. */
    fun pick(file: File) {
        shadowOf(activity).receiveResult(external.last(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        settle(300)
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
        return (field.get(instance) as List<View>).filter { it.isShown }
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
                parts += "button" + (all(v).firstOrNull { it is ImageView }?.let { icon(it as ImageView) } ?: "")
            else -> if (v.isClickable) parts += "button"
        }
        if (parts.isEmpty() && !(v.isClickable && id != null)) return null
        if (id != null) parts += "id $id"
        if (v.isClickable && v !is EditText) parts += "tappable"
        if (!v.isEnabled) parts += "disabled"
        return parts.joinToString(" ")
    }

    /** The name of the drawable resource an image shows, if it came from one. */
    private fun icon(v: ImageView): String {
        val id = v.drawable?.let { shadowOf(it).createdFromResId } ?: 0
        return if (id ushr 24 != 0 && id != -1) " " + runCatching { v.resources.getResourceEntryName(id) }.getOrDefault("") else ""
    }

    /** A resource id's name; ids made by View.generateViewId have none. */
    private fun idName(v: View) = if (v.id ushr 24 != 0 && v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    private fun walk(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE || v.alpha == 0f) return
        describe(v)?.let { handles += v; out += "#${handles.size} $it" }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), out)
    }

    /** The visible views of every window, top window last, one a line, each with its handle #n. */
    fun screen(): List<String> {
        handles.clear()
        val out = ArrayList<String>()
        out += "== ${activity?.javaClass?.simpleName ?: "(no activity)"}"
        for (root in roots()) walk(root, out)
        activity?.let { shadowOf(it).lastRequestedPermission }?.takeIf { r -> r.requestedPermissions.any { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED } }
            ?.let { out += "permission request ${it.requestedPermissions.joinToString()}" }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) out += "toast \"${ShadowToast.getTextOfLatestToast()}\""
        toastsSeen = toasts
        return out
    }

    private fun find(target: String): View {
        target.removePrefix("#").toIntOrNull()?.takeIf { target.startsWith("#") }?.let { return handles[it - 1] }
        screen()
        fun text(v: View) = when (v) { is TextView -> listOf(v.text?.toString(), v.hint?.toString()); else -> emptyList() }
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

    /** A tap on an item of a list (a ListView, a spinner's drop-down) picks that item, as a finger does. */
    fun tap(target: String) {
        val v = find(target)
        val item = generateSequence(v) { it.parent as? View }.takeWhile { !it.isClickable }.firstOrNull { it.parent is AbsListView }
        val list = item?.parent as? AbsListView
        if (list != null) list.getPositionForView(item).let { list.performItemClick(item, it, list.getItemIdAtPosition(it)) }
        else clickable(v, false).performClick()
        settle(300)
    }

    fun hold(target: String) { clickable(find(target), true).performLongClick(); settle(300) }

    fun type(target: String, text: String) {
        val v = find(target) as? EditText ?: error("\"$target\" is not an input")
        v.requestFocus()
        v.setText(text)
        v.setSelection(v.text.length)
        settle(100)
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
            "tap" -> tap(arg)
            "hold" -> hold(arg)
            "pull" -> pull(arg.ifEmpty { null })
            "type" -> {
                val (target, text) = splitTarget(arg)
                type(target, text)
            }
            "open" -> open(arg)
            "back" -> back()
            "launch" -> launch()
            "allow" -> allow()
            "pick" -> pick(File(arg))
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
