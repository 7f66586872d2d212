/*
 * Fetches and caches the NEFTA state. CXNeftaService.state takes a mutex and reads the string
 * CXNeftaStateRepository keeps in shared preferences. Only when nothing is stored does it post the
 * request built by CXNeftaRequestProvider through CXNeftaApi, and it stores a successful reply
 * before parsing it as JSON.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.postForResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** The NEFTA state, kept across sessions. */
internal class CXNeftaStateRepository(private val context: Context) {
    private val prefs get() = context.getSharedPreferences("cloudx_nefta", Context.MODE_PRIVATE)

    var state: String?
        get() = prefs.getString("state", null)
        set(value) {
            // apply writes in the background; a null value removes the key, so the next read gives
            // null.
            prefs.edit().putString("state", value).apply()
        }

    companion object {
        /**
         * Holding the application context keeps the repository from retaining an Activity.
         */
        fun create(context: Context) = CXNeftaStateRepository(context.applicationContext)
    }
}

internal class CXNeftaRequestProvider(private val context: Context, private val initCountry: String?) {
    /**
     * org.json drops a key put with a null value, so with no initCountry the request carries only
     * bundle.
     */
    fun create(): JSONObject = JSONObject().put("bundle", context.packageName).put("country", initCountry)
}

internal class CXNeftaApi(context: Context, private val initUrl: String) {
    suspend fun init(request: JSONObject): CXResult<String> = withContext(Dispatchers.IO) { postForResult(initUrl, request.toString(), null) }
}

/**
 * Fetches the NEFTA state from the init endpoint once and keeps it; every bid request carries it.
 * A failed fetch is tried again on the next request.
 */
internal class CXNeftaService(
    private val stateRepository: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,
) {
    private val mutex = Mutex()

    /**
     * The mutex makes concurrent callers wait, so at most one init request is in flight and later
     * callers find the stored state.
     */
    suspend fun state(): JSONObject? = mutex.withLock {
        val stored = stateRepository.state ?: (api.init(requestProvider.create()) as? CXResult.Success)?.value?.also { stateRepository.state = it }
        try {
            // The stored text is parsed on every call; text that is not a JSON object gives null
            // instead of throwing.
            stored?.let { JSONObject(it) }
        } catch (e: JSONException) {
            null
        }
    }
}
