/*
 * Requests a word definition from the child definition API. The requested scope and session are
 * checked again, along with coroutine cancellation, before and after the network call.
 */
package ru.drabevan.data

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

internal suspend fun FamilyRepository.fetchDefinition(childId: String, selectedWord: String, selectedContext: String, simpler: Boolean, requestedScope: String, requestedSession: String?): DefinitionResponse {
    // api("child") runs under cloudMutex, and the lock is released before the network request
    // starts.
    cloudMutex.withLock {
        requireCurrentRequest(requestedScope, requestedSession)
        api("child")
    }
    coroutineContext.ensureActive()
    requireCurrentRequest(requestedScope, requestedSession)
    // testDefinitionApi, when it is set, replaces the HTTP client.
    return (testDefinitionApi ?: http.definitionChildApi).define(DefinitionRequest(childId, selectedWord, selectedContext, simpler)).also {
        coroutineContext.ensureActive()
        requireCurrentRequest(requestedScope, requestedSession)
    }
}
