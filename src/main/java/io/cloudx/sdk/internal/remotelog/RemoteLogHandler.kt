/*
 * Plugs into CXLogger as a handler and passes qualifying lines to RemoteLogTelemetryTracker, which
 * batches them.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker

/** Forwards log lines at or above the config's level to the remote log endpoint. */
internal class RemoteLogHandler(
    private val config: Config.RemoteLogConfig,
    private val telemetryLogsTracker: RemoteLogTelemetryTracker,
) : CXLogger.Handler {
    override fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        // NONE is never sent, even when it compares at or above minLevel.
        if (level >= config.minLevel && level != CloudXLogLevel.NONE) {
            // A throwable is appended after a colon, as the message followed by the throwable's
            // toString.
            telemetryLogsTracker.log(level, tag, throwable?.let { "$message: $it" } ?: message)
        }
    }
}
