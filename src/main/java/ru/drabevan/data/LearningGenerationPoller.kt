/*
 * Fetches one learning generation status under cloudMutex and copies its id, state, result and
 * error into a GenerationPoll.
 */
package ru.drabevan.data

import kotlinx.coroutines.sync.withLock
import ru.drabevan.model.TaskDefinition

internal suspend fun FamilyRepository.pollLearningGeneration(
    jobId: String,
    requestedScope: String,
): GenerationPoll<TaskDefinition> = cloudMutex.withLock {
    // A changed scope throws here, whereas cancellation just returns.
    if (familyScope != requestedScope) {
        throw FamilyFailure("Семья изменилась", code = "scope_changed")
    }
    val status = learningApi().generation(jobId)
    GenerationPoll(
        id = status.id,
        state = status.state,
        result = status.result,
        error = status.error,
    )
}
