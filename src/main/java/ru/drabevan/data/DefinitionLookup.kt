/*
 * Caches definition responses per key behind one mutex, so every lookup, including its load, runs
 * one at a time. Fresh hits return marked cached; misses call the loader, validate the result, and
 * store it.
 */
package ru.drabevan.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefinitionLookup(
    private val now: () -> Long,
) {
    private data class Entry(val response: DefinitionResponse, val at: Long)

    private val lock = Mutex()
    /**
     * The map is in access order, so each read or write moves that key to the end and the first
     * key is the least recently used one.
     */
    private val entries = LinkedHashMap<DefinitionKey, Entry>(32, .75f, true)

    suspend fun get(
        key: DefinitionKey,
        load: suspend () -> DefinitionResponse,
    ): DefinitionResponse = lock.withLock {
        currentCoroutineContext().ensureActive()
        /**
         * An entry is fresh for under 600_000 units of now(). A stale entry is skipped and then
         * overwritten after the reload.
         */
        val current = entries[key]?.takeIf { now() - it.at < 600_000L }
        if (current != null) return current.response.copy(cached = true)
        val response = load().also { value ->
            currentCoroutineContext().ensureActive()
            // Blank answers, answers over 2,000 characters and unknown sources throw here, before
            // anything is cached.
            require(value.definition.isNotBlank() && value.definition.length <= 2_000 && value.source in setOf("haiku", "verified_dictionary", "clarification")) { "Неверное объяснение слова" }
        }
        // Clarification answers are not cached.
        if (response.source != "clarification") {
            entries[key] = Entry(response, now())
            while (entries.size > 32) entries.remove(entries.keys.first())
        }
        response
    }
}
