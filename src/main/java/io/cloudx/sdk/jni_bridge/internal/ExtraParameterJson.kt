/*
 * Reads one value with JSONTokener, then requires the end of input. The Invalid singleton lets
 * callers tell bad JSON from a JSON null, which arrives as Value(null).
 */
package io.cloudx.sdk.jni_bridge.internal

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Decodes one JSON value for an extra parameter: objects and arrays stay JSON, JSON null becomes
 * null, and text after the value makes the whole input invalid.
 */
internal object ExtraParameterJson {
    sealed class Result {
        class Value(val value: Any?) : Result()
        object Invalid : Result()
    }

    fun decode(json: String): Result = try {
        val tokener = JSONTokener(json)
        val value = tokener.nextValue()
        // nextClean skips whitespace and returns 0 at the end, so "{\"a\":1}  " is a Value while
        // "{\"a\":1} x" is Invalid.
        if (tokener.nextClean() != 0.toChar()) Result.Invalid else Result.Value(value.takeIf { it != JSONObject.NULL })
    } catch (e: JSONException) {
        Result.Invalid
    }
}
