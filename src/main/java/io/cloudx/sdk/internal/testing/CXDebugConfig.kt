/*
 * Holds process-wide debug switches; both fields are volatile, so a value set on one thread is
 * seen by the thread that initializes.
 */
package io.cloudx.sdk.internal.testing

/**
 * Debug overrides, set before initialization: test mode for every request, and the config
 * endpoint (null keeps ConfigService's default).
 */
object CXDebugConfig {
    @Volatile
    var forceTestMode: Boolean = false

    @Volatile
    var configEndpointUrl: String? = null
}
