/*
 * A success-or-error value whose Failure always holds a CloudXError; the helpers build either
 * side.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

internal sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    /**
     * Callers must know this is a Success: on a Failure the cast throws ClassCastException.
     */
    fun requireSuccess(): T = (this as Success).value
}

internal fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

/**
 * Both toSuccess forms would compile to the same static method taking one Object, so this one gets
 * another JVM name.
 */
@JvmName("successOf")
internal fun <T> toSuccess(value: T): CXResult<T> = CXResult.Success(value)

internal fun CloudXError.toFailure(): CXResult<Nothing> = CXResult.Failure(this)
