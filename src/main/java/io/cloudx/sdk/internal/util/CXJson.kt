package io.cloudx.sdk.internal.util

import org.json.JSONObject

/** A missing, null or empty value gives null. */
internal fun JSONObject.str(key: String): String? = optString(key).takeIf { it.isNotEmpty() && !isNull(key) }

/** Every value as text; no object gives an empty map. */
internal fun JSONObject?.toStringMap(): Map<String, String> = this?.keys()?.asSequence()?.associateWith { optString(it) } ?: emptyMap()
