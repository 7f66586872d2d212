package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/** What a successful initialization built; every later SDK call works through it. */
internal class CXSdkContext(
    val config: Config,
    val configService: ConfigService,
    val adView: AdViewManagerFactory,
    val interstitial: InterstitialManagerFactory,
    val appOpen: AppOpenManagerFactory,
    val rewarded: RewardedManagerFactory,
    val nativeFactory: NativeManagerFactory,
    val tracker: EventTelemetryTracker,
    val telemetryMetricsTracker: MetricsTelemetryTracker,
    val privacyForwarder: AdapterPrivacyForwarder,
    val arbiterService: ArbiterService?,
    val ilrdTracker: IlrdTracker?,
    val realizedPriceStore: RealizedPriceStore,
    val realizedPriceFeed: RealizedPriceFeed,
    val neftaService: CXNeftaService?,
)
