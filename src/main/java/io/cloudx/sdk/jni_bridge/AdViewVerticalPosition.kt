package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.internal.CXLogger

/**
 * Represents the vertical position where an Ad View (e.g., vertical banner) will be placed (Left or Right side of the screen).
 */
internal enum class AdViewVerticalPosition {
    Left,
    Right;

    companion object {
        private val logger = CXLogger.forComponent("AdViewVerticalPosition")

        /**
         * Names match ignoring case; any unknown string, including an empty one, logs a warning
         * and falls back to Left instead of throwing.
         */
        fun fromString(value: String): AdViewVerticalPosition {
            val position = entries.find { it.name.equals(value, ignoreCase = true) }
            if (position == null) {
                logger.w("Invalid AdViewVerticalPosition: $value. Falling back to Left. Valid values: ${entries.joinToString { it.name }}")
                return Left
            }
            return position
        }
    }
}
