/*
 * Runs a generation block for a session token and shows any failure message, while cancellation is
 * rethrown. Afterwards it clears creatingTask, inference, the busy text and the story progress.
 * Both the failure report and the cleanup happen only while the token is still the current
 * generation, so a superseded run cannot touch a newer run's state.
 */
package ru.drabevan.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class GenerateTask(
    private val viewModel: LumiViewModel,
    private val token: LearningSessionToken,
    private val block: suspend (LearningSessionToken) -> Unit
) {
    suspend fun run() {
        try {
            try {
                block(token)
            } catch (cancellation: CancellationException) {
                // Cancellation must propagate rather than show up as a failure message.
                throw cancellation
            } catch (error: Exception) {
                if (viewModel.generationCurrent(token)) viewModel.fail(error.message ?: "Попробуй ещё раз")
            }
        } finally {
            // Reset the generation state only if this run is still the current one.
            if (viewModel.generationCurrent(token)) {
                viewModel.creatingTask = false
                viewModel.inference = null
                viewModel.state.update { state ->
                    state.copy(
                        busy = "",
                        storyGenerationProgress = null
                    )
                }
            }
        }
    }
}
