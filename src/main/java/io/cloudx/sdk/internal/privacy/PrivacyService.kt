/*
 * Stores doNotSell and hasUserConsent as three-state values in one preferences file. read checks
 * contains first, so an unset key gives null rather than false. write removes the key for null,
 * and toJson builds a JSON object from the current values.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import org.json.JSONObject

/**
 * The user's privacy choices, kept in shared preferences so every instance reads the same state;
 * null means unset.
 */
internal class PrivacyService(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var doNotSell: Boolean?
        get() = read(DO_NOT_SELL)
        set(value) = write(DO_NOT_SELL, value)

    var hasUserConsent: Boolean?
        get() = read(HAS_USER_CONSENT)
        set(value) = write(HAS_USER_CONSENT, value)

    /**
     * Unset choices are left out, since org.json drops keys put with null.
     */
    fun toJson(): JSONObject = JSONObject().put(DO_NOT_SELL, doNotSell).put(HAS_USER_CONSENT, hasUserConsent)

    private fun read(key: String): Boolean? = if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    private fun write(key: String, value: Boolean?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putBoolean(key, value)
        // commit writes synchronously, so a read right after a set sees the new value.
        editor.commit()
    }

    companion object {
        const val PREFS_NAME = "cloudx_privacy"
        private const val DO_NOT_SELL = "doNotSell"
        private const val HAS_USER_CONSENT = "hasUserConsent"
    }
}
