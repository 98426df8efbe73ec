package ru.drabevan.app

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/**
 * Keeps at most one pending task. Preparing a new key cancels the tasks
 * prepared for other keys.
 */
class ReadyTaskCache<K, V> {
    private val lock = Any()
    private val entries = LinkedHashMap<K, Deferred<V>>()

    fun prefetch(key: K, scope: CoroutineScope, load: suspend () -> V) {
        prepared(key, scope, load)
    }

    suspend fun take(key: K, scope: CoroutineScope, load: suspend () -> V): V {
        val deferred = prepared(key, scope, load)
        try {
            val result = deferred.await()
            // Throws if the caller was cancelled even though a result arrived.
            coroutineContext.ensureActive()
            return result
        } finally {
            synchronized(lock) {
                // A used task is dropped so the next take reloads; the identity check spares a
                // newer task.
                if (entries[key] === deferred) entries.remove(key)
            }
            // If the caller was cancelled, cancel the task as well.
            if (!coroutineContext.isActive) deferred.cancel()
        }
    }

    fun clear() {
        val obsolete = synchronized(lock) {
            entries.values.toList().also { entries.clear() }
        }
        obsolete.forEach(Deferred<V>::cancel)
    }

    private fun prepared(key: K, scope: CoroutineScope, load: suspend () -> V): Deferred<V> {
        val deferred = synchronized(lock) {
            // A task already held for this key is reused, so prefetch then take runs load once. A
            // new key cancels every other held task.
            entries[key] ?: scope.async(start = CoroutineStart.LAZY) { load() }.also { created ->
                val obsolete = entries.values.toList()
                entries.clear()
                entries[key] = created
                obsolete.forEach(Deferred<V>::cancel)
                created.invokeOnCompletion {
                    // The identity check keeps an old task that fails later
                    // from evicting the current entry for the same key.
                    if (it != null) synchronized(lock) {
                        if (entries[key] === created) entries.remove(key)
                    }
                }
            }
        }
        // Started outside the lock, and only after the entry is recorded; LAZY keeps load from
        // running earlier.
        deferred.start()
        return deferred
    }
}
