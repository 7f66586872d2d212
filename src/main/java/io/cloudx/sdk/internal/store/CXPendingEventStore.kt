/*
 * Gives a file-backed queue for items that must outlive the process. add appends one line under
 * the instance lock and drain reads everything, then deletes the file. The encode and decode
 * functions map each item to and from a single line.
 */
package io.cloudx.sdk.internal.store

import java.io.File

/**
 * A file of one encoded item a line. An item that would take the file past maxStoreSizeBytes is
 * dropped; lines that do not decode are skipped.
 */
internal class CXPendingEventStore<T>(
    private val file: File,
    private val encode: (T) -> String,
    private val decode: (String) -> T?,
    private val maxStoreSizeBytes: Long,
) {
    @Synchronized
    fun add(item: T): Boolean {
        val line = encode(item) + "\n"
        // File.length is 0 for a missing file. With maxStoreSizeBytes 1000, a 990-byte file and a
        // 20-byte line, the item is refused and false is returned.
        if (file.length() + line.toByteArray().size > maxStoreSizeBytes) return false
        file.appendText(line)
        return true
    }

    /** Returns every stored item and empties the store. */
    @Synchronized
    fun drain(): List<T> {
        if (!file.exists()) return emptyList()
        // Blank lines are removed before decoding, and a line that decode turns into null is
        // skipped.
        val items = file.readLines().filter { it.isNotBlank() }.mapNotNull(decode)
        file.delete()
        return items
    }
}
