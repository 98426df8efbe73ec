/*
 * Restores a child's learning session when a family snapshot is observed for a cloud scope. The
 * invoke method ignores snapshots for another scope or for a child other than a pending request,
 * and resets the selection when the guard does not accept the current token. The first time a
 * given scope-and-child pair is seen, it loads the math, game and reading drafts into the view
 * model's state, calling requireSelection with the token after each suspending load. Later
 * snapshots for the same pair only update family data, vocabulary skill and period progress.
 */
package ru.drabevan.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import ru.drabevan.data.FamilySnapshot
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.ReadingPages

internal class SelectionRestore(
    private val viewModel: LumiViewModel,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(observed: Pair<String, FamilySnapshot>) {
        val (observedCloud, observedSnapshot) = observed
        // Snapshots for a cloud scope other than the current effective one are ignored.
        if (observedCloud != viewModel.effectiveScope(viewModel.family.cloudState.value)) return
        val childId = observedSnapshot.child?.id.orEmpty()
        // While a child is requested, snapshots for any other child are skipped; for example, with
        // requestedChild "b", a snapshot for child "a" returns here, and a snapshot for "b" clears
        // the request on the next line.
        if (viewModel.requestedChild != null && childId != viewModel.requestedChild) return
        if (childId == viewModel.requestedChild) viewModel.requestedChild = null
        val selection = observedCloud to childId
        // With no token, or a token the guard rejects for this scope and child, the selection is
        // reset from the snapshot; if there is still no token afterwards, the method stops on the
        // next line.
        if (viewModel.selectionToken?.let { viewModel.selectionGuard.accepts(it, observedCloud, childId, null) } != true) {
            viewModel.resetSelection(observedCloud, childId, observedSnapshot)
        }
        val token = viewModel.selectionToken ?: return
        // The full restore runs only for a non-empty child id, and only while this pair differs
        // from the last one restored.
        if (childId.isNotEmpty() && viewModel.restoredSelection != selection) {
            try {
                val family = viewModel.family
                val mathDraft = family.draft(childId, "math")
                viewModel.requireSelection(token)
                val legacyMath = mathDraft?.let {
                    runCatching {
                        viewModel.json.decodeFromString<MathUiState>(it)
                    }.getOrNull()
                }
                // Fall back to importing an older math draft when no learning task is stored yet
                val mathTask = family.latestLearningTask(childId, "math").getOrThrow()
                    ?: legacyMath?.let { state ->
                        state.restorableLegacyMath()?.let { task ->
                            family.importLegacyMathDraft(childId, task, state.values, state.hasLegacyMathWork()).getOrNull()
                        }
                    }
                viewModel.requireSelection(token)
                val mathState = mathTask?.let(viewModel::mathUi) ?: MathUiState()
                val gameId = family.draft(childId, "learningGameId")
                val gameTask = gameId?.let { family.loadLearningTask(childId, it).getOrNull() }
                viewModel.requireSelection(token)
                // A stored game task whose payload is a math definition is not shown as a game, so
                // the state falls back to an empty GameUiState.
                val gameState = gameTask?.takeIf { it.definition.payload !is MathDefinition }
                    ?.let(viewModel::gameUi)
                    ?: GameUiState()
                val readingInputGeneration = family.draft(childId, "reading")
                viewModel.requireSelection(token)
                // The reading draft holds a story id, and it matches only a generated story that
                // has no book.
                val story = observedSnapshot.stories.firstOrNull {
                    it.id == readingInputGeneration && it.generated && it.book == null
                }
                viewModel.state.update { it.copy(
                    loading = false,
                    family = observedSnapshot,
                    math = mathState,
                    game = gameState,
                    reading = ReadingUiState(
                        story = story,
                        pageIndex = story?.let {
                            // The page index comes from the story's saved position in its
                            // paginated text, or 0 when no story matches.
                            ReadingPages.pageForPosition(
                                ReadingPages.paginate(
                                    it.text,
                                    requestedPages = it.requestedPages,
                                    preserveLineBreaks = it.book != null
                                ),
                                it.position
                            )
                        } ?: 0,
                        syllables = it.settings.syllables,
                        stress = it.settings.stress
                    )
                ) }
                // The pair is recorded only after the state update succeeds, so a failed restore
                // is tried again on the next snapshot.
                viewModel.restoredSelection = selection
                mathTask?.let { viewModel.observeMath(token, it.definition.id) }
                gameTask?.let { viewModel.observeGame(token, it.definition.id) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation is not reported as a
                // restore failure.
                throw error
            } catch (error: Exception) {
                // The error is shown only if this token is still the current selection.
                if (viewModel.isSelectionCurrent(token)) {
                    viewModel.state.update { it.copy(false) }
                    viewModel.fail(error.message ?: "Не удалось восстановить занятие")
                }
            }
        } else viewModel.state.update { it.copy(
            loading = false,
            family = observedSnapshot,
            vocabulary = it.vocabulary.copy(
                skill = observedSnapshot.child?.skills?.vocabulary
            ),
            learningPeriods = it.learningPeriods?.let { base ->
                viewModel.mergePeriodProgress(base, observedSnapshot)
            }
        ) }
        // Learning periods are refreshed for any non-blank child, after either branch.
        if (childId.isNotBlank()) viewModel.refreshLearningPeriods(childId)
    }
}
