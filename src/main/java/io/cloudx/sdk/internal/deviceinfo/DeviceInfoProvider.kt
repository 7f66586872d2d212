/*
 * Builds the JSON description of the device. There is one instance per process, built from the
 * application context. The JSON is computed lazily on first read and reused afterwards, so screen
 * size, density and language reflect that first read; later rotation or locale changes are not
 * seen.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.util.Locale

internal class DeviceInfoProvider private constructor(context: Context) {

    val deviceInfo: JSONObject by lazy {
        // widthPixels and heightPixels follow the orientation at the time of that first read.
        val metrics = context.resources.displayMetrics
        JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("screenWidth", metrics.widthPixels)
            .put("screenHeight", metrics.heightPixels)
            .put("density", metrics.density.toDouble())
            .put("language", Locale.getDefault().language)
    }

    companion object {
        @Volatile
        private var instance: DeviceInfoProvider? = null

        fun instance(context: Context): DeviceInfoProvider =
            instance ?: synchronized(this) { instance ?: DeviceInfoProvider(context.applicationContext).also { instance = it } }
    }
}
