/*
 * Looks the advertising id up by reflection, so the SDK builds and runs whether or not the app
 * includes Play services. One instance per process is built from the application context. Every
 * call repeats the lookup, because nothing is cached.
 */
package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import io.cloudx.sdk.internal.CXLogger

/**
 * Reads the advertising id through Google Play services when the app ships them; null otherwise or
 * when the user limits ad tracking.
 */
internal class AdvertisingIdProvider private constructor(private val context: Context) {
    private val logger = CXLogger.forComponent("AdvertisingIdProvider")

    /** Blocking: call off the main thread. */
    fun advertisingId(): String? = try {
        // The static getAdvertisingIdInfo(Context) is invoked with a null receiver, and the info
        // object's getters are then looked up on its runtime class.
        val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            .getMethod("getAdvertisingIdInfo", Context::class.java)
            .invoke(null, context)
        val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
        // When tracking is limited, the id is never read, so it cannot reach a caller.
        if (limited) null else info.javaClass.getMethod("getId").invoke(info) as String?
    } catch (e: ClassNotFoundException) {
        // A missing Play services class is an expected setup, so it returns null without logging.
        null
    } catch (e: Exception) {
        // Any other failure, such as a reflective call throwing, is logged and turned into null,
        // so callers only ever see an id or null.
        logger.w("Advertising id unavailable: ${e.message}")
        null
    }

    companion object {
        @Volatile
        private var instance: AdvertisingIdProvider? = null

        /**
         * This is double-checked locking on the volatile field. The context passed on later calls
         * is ignored once the first instance exists.
         */
        fun instance(context: Context): AdvertisingIdProvider =
            instance ?: synchronized(this) { instance ?: AdvertisingIdProvider(context.applicationContext).also { instance = it } }
    }
}
