package io.cloudx.sdk

/**
 * Ordered from most to least verbose; android.util.Log's priority is the ordinal plus 2.
 */
enum class CloudXLogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, NONE }
