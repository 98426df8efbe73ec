/*
 * Switches the active child profile. It saves the choice under the learning-write lock, then
 * reports success or, on failure, restores observation of the previous profile.
 */
package ru.drabevan.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class SelectChildTask(
    private val action: Action,
    private val model: LumiViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A null or stale selection token falls through to a full switch even for the same child.
        if ((action as Action.SelectChild).id == model.state.value.childId && model.selectionToken?.let(model::isSelectionCurrent) == true) {
            if (!model.state.value.parent) model.effectChannel.trySend(Effect.Navigate(Screen.HOME))
            return
        }
        model.stopAudio()
        model.cancelGeneration()
        model.requestedChild = action.id
        model.state.update { it.copy(busy = "Переключаю профиль…") }
        model.learningWrites.lock()
        // The lock keeps learning writes from landing between invalidating the old selection and
        // saving the new one, and unlock runs even if saving throws.
        val saved = try { model.selectionGuard.invalidate(); model.family.selectChild(action.id) } finally { model.learningWrites.unlock() }
        if (saved.isFailure) {
            model.requestedChild = null
            val previous = model.state.value
            // A fresh token for the still-shown child lets its math and game observations restart
            // on the next line.
            model.selectionToken = model.selectionGuard.begin(model.effectiveScope(model.family.cloudState.value), previous.childId, null)
            model.state.update { it.copy(busy = "") }
            previous.math.definition?.let { model.observeMath(model.selectionToken!!, it.id) }; previous.game.definition?.let { model.observeGame(model.selectionToken!!, it.id) }
        }
        try {
            saved.fold({ model.sessionElapsed = 0; model.sessionReminderShown = false; model.message("Профиль выбран"); if (!model.state.value.parent) model.effectChannel.trySend(Effect.Navigate(Screen.HOME)) }, { model.fail(it.message ?: "Не удалось выполнить действие") })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model.fail(e.message ?: "Не удалось сохранить результат")
        }
    }
}
