/*
 * Copies the privacy values PrivacyService stores into the static fields of CloudXAdapterPrivacy.
 * Its own PrivacyService reads the same preferences file as every other instance. The listener
 * pushes again when any key in that file changes, and each push records a privacy_push metric.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.adapter.CloudXAdapterPrivacy
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/** Pushes the stored privacy choices to the adapters now and on every change while listening. */
internal class AdapterPrivacyForwarder(
    context: Context,
    private val metricsTracker: MetricsTelemetryTracker,
) {
    private val privacyService = PrivacyService(context)
    /**
     * Kept in a field because SharedPreferences holds listeners only weakly; a listener that
     * nothing else references could be collected and stop firing.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> pushToAdapters() }

    /**
     * Registering does not push; call pushToAdapters once to copy the current values.
     */
    fun startListening() = privacyService.prefs.registerOnSharedPreferenceChangeListener(listener)

    fun stopListening() = privacyService.prefs.unregisterOnSharedPreferenceChangeListener(listener)

    fun pushToAdapters() {
        CloudXAdapterPrivacy.doNotSell = privacyService.doNotSell
        CloudXAdapterPrivacy.hasUserConsent = privacyService.hasUserConsent
        metricsTracker.record("privacy_push", 0)
    }
}
