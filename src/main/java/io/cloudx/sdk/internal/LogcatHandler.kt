/*
 * The handler CXLogger starts with: it writes lines at or above minLevel to logcat under a "CX:"
 * tag, adding the stack trace when there is a throwable.
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel

internal object LogcatHandler : CXLogger.Handler {

    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.INFO
        private set

    fun setMinLevel(level: CloudXLogLevel) {
        minLevel = level
    }

    override fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        // NONE is never written, and with minLevel NONE every real level falls below it, so
        // nothing is logged.
        if (level < minLevel || level == CloudXLogLevel.NONE) return
        val text = if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable)
        // Maps levels onto Android priorities: WARN, ordinal 3, gives VERBOSE 2 + 3 = 5, which is
        // Log.WARN.
        Log.println(Log.VERBOSE + level.ordinal, "CX:$tag", text)
    }
}
