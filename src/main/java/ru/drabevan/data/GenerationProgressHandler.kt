/*
 * Reports one polled generation status to onProgress: an explicit progress value wins, otherwise
 * "queued" and "done" become bare phases and any other state reports nothing.
 */
package ru.drabevan.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ru.drabevan.model.StoryGenerationPhase
import ru.drabevan.model.StoryGenerationProgress

internal suspend fun FamilyRepository.handleGenerationPoll(
    poll: GenerationPoll<String>,
    onProgress: (StoryGenerationProgress) -> Unit,
    requestedScope: String,
    requestedSessionId: String?,
) {
    requireCurrentRequest(requestedScope, requestedSessionId)
    currentCoroutineContext().ensureActive()
    (
        poll.progress
            ?: when (poll.state) {
                "queued" -> StoryGenerationProgress(phase = StoryGenerationPhase.QUEUED)
                "done" -> StoryGenerationProgress(phase = StoryGenerationPhase.DONE)
                else -> null
            }
    )?.let(onProgress)
    // Checked again after the callback, since the job may be cancelled or the request replaced
    // while onProgress runs.
    currentCoroutineContext().ensureActive()
    requireCurrentRequest(requestedScope, requestedSessionId)
}
