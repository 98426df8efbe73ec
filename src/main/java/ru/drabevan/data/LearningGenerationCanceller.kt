/*
 * Cancels a learning generation job under cloudMutex, doing nothing if the family scope has
 * changed.
 */
package ru.drabevan.data

import kotlinx.coroutines.sync.withLock

internal suspend fun FamilyRepository.cancelLearningGeneration(jobId: String, requestedScope: String) {
    cloudMutex.withLock {
        if (familyScope != requestedScope) return
        learningApi().cancelGeneration(jobId)
    }
}
