package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.internal.CXLogger

/**
 * Represents the 2D position where an Ad View (e.g. banner) will be placed (top-left, bottom-center, center-right, etc.).
 */
internal enum class AdViewPosition {
    TopLeft,
    TopCenter,
    TopRight,
    CenterLeft,
    Centered,
    CenterRight,
    BottomLeft,
    BottomCenter,
    BottomRight;

    companion object {
        private val logger = CXLogger.forComponent("AdViewPosition")

        /**
         * Names match ignoring case, so "bottomcenter" parses; any other string, including an
         * empty one, logs a warning and yields BottomCenter instead of throwing.
         */
        fun fromString(value: String): AdViewPosition {
            val position = entries.find { it.name.equals(value, ignoreCase = true) }
            if (position == null) {
                logger.w("Invalid AdViewPosition: $value. Falling back to BottomCenter. Valid values: ${entries.joinToString { it.name }}")
                return BottomCenter
            }
            return position
        }
    }
}
