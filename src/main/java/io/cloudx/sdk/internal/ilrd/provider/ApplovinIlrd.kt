/*
 * Turns AppLovin MAX revenue callbacks into IlrdProviderEvent values on a shared flow. subscribe
 * registers one MaxAdRevenueListener with the AppLovin SDK and keeps it in _callback, so repeated
 * calls add nothing and unsubscribe can remove that same object. Each callback launches a
 * coroutine on scope that builds the event and emits it. Both calls first check by reflection that
 * the AppLovin classes load, and every throwable, a missing class included, comes back as a
 * CXResult.Failure instead of escaping.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.sdk.AppLovinSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Like [LevelPlayIlrd]; subscribe fails while no AppLovin account (accountName) is configured. */
internal class ApplovinIlrd(
    private val context: Context,
    private val accountName: String?,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ApplovinIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    companion object {
        private val logger = CXLogger.forComponent("ApplovinIlrd")

        /**
         * Empty and whitespace-only strings become null, matching the event's rule that blank
         * values arrive as null.
         */
        private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

        /**
         * Matching ignores case, so "inter" and "INTERSTITIAL" both give Interstitial and "LEADER"
         * counts as a banner; any other string logs a warning and gives null.
         */
        private fun String.toAdType(): AdType? = when (uppercase()) {
            "APPOPEN", "APP_OPEN" -> AdType.AppOpen
            "INTER", "INTERSTITIAL" -> AdType.Interstitial
            "REWARDED" -> AdType.Rewarded
            "BANNER", "LEADER" -> AdType.AdView.Banner
            "MREC" -> AdType.AdView.MREC
            "NATIVE" -> AdType.Native
            else -> null.also { logger.w("Unknown AppLovin ad format: $this") }
        }
    }

    override val platform = Platform.AppLovin

    /**
     * Built with no replay and no buffer, so an event emitted while nobody collects is lost, and
     * emit waits until every current collector has taken it.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    override val events = _events.asSharedFlow()

    private var _callback: MaxAdRevenueListener? = null

    private fun createCallback() = object : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            // Emitting runs in its own coroutine so the AppLovin callback never waits on
            // collectors; once scope is cancelled, revenue is ignored.
            if (scope.isActive) scope.launch { _events.emit(createModel(ad)) }
        }
    }

    /**
     * adFormat keeps the raw format string and adType its mapped value; the fields that are not
     * read from MaxAd stay null.
     */
    private fun createModel(ad: MaxAd) = IlrdProviderEvent(
        timestamp = timeProvider.currentTime(),
        platform = platform.name,
        revenue = ad.revenue,
        currencyCode = null,
        precision = ad.revenuePrecision.nullIfBlank(),
        countryCode = null,
        networkName = ad.networkName.nullIfBlank(),
        adUnitId = ad.adUnitId.nullIfBlank(),
        networkAdUnitId = ad.networkPlacement.nullIfBlank(),
        adFormat = ad.format.nullIfBlank(),
        adType = ad.format.nullIfBlank()?.toAdType(),
        creativeId = ad.creativeId.nullIfBlank(),
        networkInstanceId = null,
        userSegment = null,
        auctionId = null,
    )

    // Throws when the AppLovin SDK is not on the classpath.
    private fun verifyClassesAvailable() {
        Class.forName("com.applovin.sdk.AppLovinSdk")
        Class.forName("com.applovin.mediation.MaxAd")
        Class.forName("com.applovin.mediation.MaxAdRevenueListener")
    }

    override fun subscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()
        // The class check runs first, so a missing SDK fails here even when an account is set.
        if (accountName.isNullOrBlank()) {
            CXResult.Failure(CloudXErrorCode.INTERNAL_ERROR.toCloudXError("No AppLovin account configured"))
        } else {
            // Only the first successful call registers a listener; later calls return success
            // without adding a second one.
            if (_callback == null) {
                val callback = createCallback()
                _callback = callback
                AppLovinSdk.getInstance(context).addRevenueListener(callback)
            }
            toSuccess(Unit)
        }
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    override fun unsubscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()
        // With no listener held, this only checks the classes and returns success.
        _callback?.let { AppLovinSdk.getInstance(context).removeRevenueListener(it) }
        _callback = null
        toSuccess(Unit)
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }
}
