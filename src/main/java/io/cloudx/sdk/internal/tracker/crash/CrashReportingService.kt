/*
 * Sits in front of the JVM default uncaught-exception handler. register installs an
 * SdkCrashHandler ahead of whatever was there. The handler saves a crash through the tracker only
 * when SDK classes appear in its stack. sendPendingCrash later hands saved crashes to the same
 * tracker.
 */
package io.cloudx.sdk.internal.tracker.crash

import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker

/**
 * Records uncaught exceptions thrown from SDK code, then hands every crash on to the handler that
 * was installed before.
 */
internal class CrashReportingService(private val tracker: CrashTelemetryTracker) {

    /** Registering again replaces the handler of an earlier start, so crashes reach this tracker. */
    fun registerSdkCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Unwrapping an existing SdkCrashHandler keeps a single layer, so a second registration
        // never records one crash twice.
        Thread.setDefaultUncaughtExceptionHandler(SdkCrashHandler((previous as? SdkCrashHandler)?.previous ?: previous))
    }

    fun sendPendingCrash() = tracker.sendPendingCrash()

    private inner class SdkCrashHandler(val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // Walks the throwable and every cause; one frame whose class name starts with
            // io.cloudx.sdk anywhere in the chain is enough.
            if (generateSequence(throwable) { it.cause }.any { t -> t.stackTrace.any { it.className.startsWith("io.cloudx.sdk") } }) {
                // runCatching keeps a failure while saving from skipping the handler below.
                runCatching { tracker.saveCrash(thread, throwable) }
            }
            // Every crash, from the SDK or not, still reaches the earlier handler.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
