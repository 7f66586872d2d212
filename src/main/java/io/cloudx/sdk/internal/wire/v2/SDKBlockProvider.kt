/*
 * Builds a new JSONObject on every call, so callers may add to it freely. A null pluginVersion
 * makes org.json's put drop the key, so the block then has no pluginVersion field.
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context
import android.os.Build
import io.cloudx.sdk.SDK_VERSION
import io.cloudx.sdk.internal.privacy.PrivacyService
import org.json.JSONObject

/**
 * The "sdk" block every request carries: SDK and plugin version, app, OS and the current privacy
 * choices, read anew on each create().
 */
internal class SDKBlockProvider(private val context: Context, private val pluginVersion: String?) {
    fun create(): JSONObject = JSONObject()
        .put("sdkVersion", SDK_VERSION)
        .put("pluginVersion", pluginVersion)
        .put("bundle", context.packageName)
        .put("os", "android")
        .put("osVersion", Build.VERSION.RELEASE)
        .put("privacy", PrivacyService(context).toJson())
}
