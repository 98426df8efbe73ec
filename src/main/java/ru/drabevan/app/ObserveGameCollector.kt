/*
 * Receives task record updates and mirrors them into the game state. Null records are dropped, and
 * so are records that arrive once the selection token is no longer current. Updates are also
 * skipped when the shown game's id differs from taskId.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningTaskRecord

internal class ObserveGameCollector(
    private val viewModel: LumiViewModel,
    private val token: LearningSessionToken,
    private val taskId: String
) : FlowCollector<LearningTaskRecord?> {
    override suspend fun emit(record: LearningTaskRecord?) {
        if (record == null || !viewModel.isSelectionCurrent(token)) return
        viewModel.state.update { state ->
            if (state.game.definition?.id != taskId) return@update state
            // A record that has left EDITING rebuilds the whole game UI; while it is still
            // EDITING, only the reward and hint prices are refreshed.
            if (record.completionState !=
                LearningCompletionState.EDITING
            ) {
                state.copy(game = viewModel.gameUi(record))
            } else {
                state.copy(
                    game = state.game.copy(
                        rewardCents = record.authority?.rewardCents,
                        hintPriceCents = record.authority?.hintPriceCents
                    )
                )
            }
        }
    }
}
