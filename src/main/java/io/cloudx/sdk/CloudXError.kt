/*
 * Error type given to every failure callback: a code with an optional message and cause, plus
 * helpers that build one from a code or from any Throwable.
 */
package io.cloudx.sdk

enum class CloudXErrorCode {
    NOT_INITIALIZED,
    INVALID_APP_KEY,
    NETWORK_ERROR,
    SERVER_ERROR,
    INVALID_RESPONSE,
    AD_UNIT_NOT_FOUND,
    NO_FILL,
    ADAPTER_NOT_FOUND,
    ADAPTER_LOAD_TIMEOUT,
    ADAPTER_ERROR,
    AD_NOT_READY,
    SHOW_TIMEOUT,
    INTERNAL_ERROR,
}

class CloudXError(val code: CloudXErrorCode, val message: String? = null, val cause: Throwable? = null) {
    /**
     * The cause is left out of the printed form.
     */
    override fun toString(): String = "CloudXError($code, $message)"
}

fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null) = CloudXError(this, message, cause)

/**
 * I/O failures become NETWORK_ERROR; anything else is INTERNAL_ERROR.
 */
fun Throwable.toCloudXError(): CloudXError = CloudXError(
    if (this is java.io.IOException) CloudXErrorCode.NETWORK_ERROR else CloudXErrorCode.INTERNAL_ERROR,
    message ?: javaClass.simpleName,
    this,
)
