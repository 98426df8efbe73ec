/*
 * Runs vocabulary work for a session token and, on failure, reports it only if that token's
 * selection is still current.
 */
package ru.drabevan.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun LumiViewModel.runVocabularyWork(
    block: suspend (LearningSessionToken) -> Unit,
    token: LearningSessionToken,
) {
    // Cancellation is rethrown so the coroutine still stops; other failures clear the loading
    // flags and show the message or a fixed fallback.
    try { block(token) } catch (error: CancellationException) { throw error } catch (error: Exception) {
        if (isSelectionCurrent(token)) {
            state.update {
                it.copy(
                    vocabulary = it.vocabulary.copy(
                        loading = false,
                        submitting = false,
                        error = error.message ?: "Не получилось загрузить задание. Попробуй ещё раз.",
                    ),
                )
            }
        }
    }
}
