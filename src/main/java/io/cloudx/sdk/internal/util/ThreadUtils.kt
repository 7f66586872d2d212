/*
 * Each call builds a new scope on the IO dispatcher with its own SupervisorJob and name, so
 * cancelling one scope leaves the others running.
 */
package io.cloudx.sdk.internal.util

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object ThreadUtils {
    /** A failing child does not cancel the others. */
    fun createIOScope(name: String) = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName(name))
}
