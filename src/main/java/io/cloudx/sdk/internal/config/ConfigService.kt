/*
 * Resolves the config. It posts the app key, the SDK block, the privacy state and the forced-test
 * flag, syncs the trusted clock from the reply, and then picks a body by status code or, on an
 * IOException, from the cache. Whatever body is chosen goes through Config.fromJson. resolveConfig
 * runs entirely on Dispatchers.IO.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.httpPost
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Fetches the config for the app key. The last good config is cached and used when the server
 * cannot be reached; a refused key is never answered from the cache.
 */
internal class ConfigService(
    private val context: Context,
    private val appKey: String,
    private val pluginVersion: String?,
    private val privacyService: PrivacyService,
    private val trustedClock: TrustedClock,
    private val endpointUrl: String,
) {
    private val logger = CXLogger.forComponent("ConfigService")
    /**
     * Bodies are stored under the app key, so configs for different keys never overwrite each
     * other.
     */
    private val cache = context.getSharedPreferences("cloudx_config", Context.MODE_PRIVATE)

    suspend fun resolveConfig(): CXResult<Config> = withContext(Dispatchers.IO) {
        val request = JSONObject()
            .put("appKey", appKey)
            .put("sdk", SDKBlockProvider(context, pluginVersion).create())
            .put("privacy", privacyService.toJson())
            .put("test", CXDebugConfig.forceTestMode)
        val body = try {
            val response = httpPost(endpointUrl, request.toString(), appKey)
            // The clock is synced before the status is checked, so error replies also update it.
            trustedClock.sync(response.date)
            when (response.code) {
                in 200..299 -> response.body.also { cache.edit().putString(appKey, it).apply() }
                // Only an IOException falls back to the cache. A 500, for example, returns
                // SERVER_ERROR even when a cached config exists.
                401, 403 -> return@withContext CXResult.Failure(CloudXErrorCode.INVALID_APP_KEY.toCloudXError("App key refused: HTTP ${response.code}"))
                else -> return@withContext CXResult.Failure(CloudXErrorCode.SERVER_ERROR.toCloudXError("Config: HTTP ${response.code}"))
            }
        } catch (e: IOException) {
            logger.w("Config request failed: ${e.message}")
            // With nothing cached for this key, the IOException itself becomes the failure.
            cache.getString(appKey, null) ?: return@withContext CXResult.Failure(e.toCloudXError())
        }
        try {
            // A cached body is parsed again on every fallback, so a parse failure can come from
            // the cache as well.
            Config.fromJson(JSONObject(body)).toSuccess()
        } catch (e: JSONException) {
            CXResult.Failure(CloudXErrorCode.INVALID_RESPONSE.toCloudXError("Bad config: ${e.message}", e))
        }
    }

    fun wipeCache() {
        // Clears the cached configs of every app key, not just this service's.
        cache.edit().clear().apply()
    }

    companion object {
        const val DEFAULT_CONFIG_ENDPOINT_URL = "https://api.cloudx.io/sdk/v2/config"

        /**
         * CXDebugConfig.configEndpointUrl, when set, replaces the default endpoint.
         */
        fun create(
            context: Context,
            appKey: String,
            pluginVersion: String?,
            privacyService: PrivacyService,
            trustedClock: TrustedClock,
        ) = ConfigService(
            context, appKey, pluginVersion, privacyService, trustedClock,
            CXDebugConfig.configEndpointUrl ?: DEFAULT_CONFIG_ENDPOINT_URL,
        )
    }
}
