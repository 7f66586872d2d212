/*
 * Merges the revenue event flows of all providers into one flow. Subscription happens while the
 * constructor runs, so failures is fully filled by the time construction returns, which is when
 * IlrdTracker reads it. merge interleaves events as they arrive, with no ordering across
 * providers.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

/** Subscribes every provider at construction; one that fails is left out of [events] and listed in [failures]. */
internal class IlrdService(providers: Map<IlrdProvider.Platform, IlrdProvider>) {
    private val logger = CXLogger.forComponent("IlrdService")

    val failures = mutableListOf<CloudXError>()

    /**
     * A provider whose subscribe fails contributes no flow; the others still merge.
     */
    val events: Flow<IlrdProviderEvent> = providers.mapNotNull { (platform, provider) ->
        when (val result = provider.subscribe()) {
            is CXResult.Success -> provider.events
            is CXResult.Failure -> null.also {
                val error = result.error
                logger.w("$platform ILRD not available: $error")
                // The error is rewrapped with the platform in its message, keeping its code and
                // cause.
                failures += CloudXError(error.code, "$platform subscribe failed: ${error.message}", error.cause)
            }
        }
    }.merge()
}
