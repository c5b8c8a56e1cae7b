// Stand-in for Anko (org.jetbrains.anko), which no registry serves: written from the app's call sites,
// with only the members they use. Background tasks and their way back to the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a background task sees: a weak reference to the object that started it. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "doAsync").apply { isDaemon = true }
}

/** Runs task on a background thread; a failure is logged, and kept in the returned Future. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
            throw e
        }
    }
}

/** Posts f to the main looper with the task's owner; does nothing (false) once the owner is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val owner = weakRef.get() ?: return false
    Handler(Looper.getMainLooper()).post { f(owner) }
    return true
}
