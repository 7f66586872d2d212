package io.cloudx.sdk

/**
 * Ordered from most to least verbose; android.util.Log's priority is Log.VERBOSE plus the ordinal.
 */
enum class CloudXLogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, NONE }
