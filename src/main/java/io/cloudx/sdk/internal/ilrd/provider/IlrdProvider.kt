/*
 * Sets the contract every impression-level revenue source keeps: a platform tag, a shared flow of
 * events, and subscribe and unsubscribe calls that report failure as a CXResult instead of
 * throwing.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.SharedFlow

/** A source of impression-level revenue; events flow only while subscribed. */
internal interface IlrdProvider {
    val platform: Platform
    val events: SharedFlow<IlrdProviderEvent>

    fun subscribe(): CXResult<Unit>
    fun unsubscribe(): CXResult<Unit>

    /**
     * Providers write the constant's name into IlrdProviderEvent.platform, so renaming one changes
     * the emitted value.
     */
    enum class Platform { AppLovin, LevelPlay, PublisherReported }
}

/** Lets the providers in this package name [IlrdProvider.Platform] unqualified. */
internal typealias Platform = IlrdProvider.Platform
