/*
 * Predicate over running app processes that is true only when importance equals
 * IMPORTANCE_FOREGROUND, so it fits filter or any calls.
 */
package space.pelnerio.core

import android.app.ActivityManager

internal object ForegroundProcessFilter : (ActivityManager.RunningAppProcessInfo) -> Boolean {
    override fun invoke(runningAppProcessInfo: ActivityManager.RunningAppProcessInfo) =
            runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
}
