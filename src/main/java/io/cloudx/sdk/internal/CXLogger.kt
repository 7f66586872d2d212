/*
 * Loggers from forComponent tag each line and pass it to every handler in a copy-on-write list, so
 * handlers can be added or reset while other threads are logging. LogcatHandler is in the list
 * from the start and is never removed.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fans every SDK log line out to its handlers; the logcat handler is always one of them.
 */
internal object CXLogger {

    fun interface Handler {
        fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?)
    }

    /**
     * Iteration works on a snapshot, so a handler added during a log call only sees later lines.
     */
    private val handlers = CopyOnWriteArrayList<Handler>(listOf(LogcatHandler))

    fun forComponent(component: String) = Component(component)

    fun addHandler(handler: Handler) {
        handlers.add(handler)
    }

    /** Drops every handler added since start, keeping logcat. */
    fun resetHandlers() {
        // Compares by identity, so only the LogcatHandler object itself survives.
        handlers.retainAll { it === LogcatHandler }
    }

    class Component(private val tag: String) {
        fun d(message: String, throwable: Throwable? = null) = log(CloudXLogLevel.DEBUG, message, throwable)
        fun i(message: String, throwable: Throwable? = null) = log(CloudXLogLevel.INFO, message, throwable)
        fun w(message: String, throwable: Throwable? = null) = log(CloudXLogLevel.WARN, message, throwable)
        fun e(message: String, throwable: Throwable? = null) = log(CloudXLogLevel.ERROR, message, throwable)

        /**
         * No level filtering happens here; each handler decides for itself which levels it writes.
         */
        private fun log(level: CloudXLogLevel, message: String, throwable: Throwable?) {
            handlers.forEach { it.log(level, tag, message, throwable) }
        }
    }
}
