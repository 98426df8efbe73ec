/*
 * Decides whether a math task is hard enough to create or keep, and whether a saved notebook holds
 * any work. New definitions pass general validation first and are then rejected if too simple.
 * Restored records and legacy tasks are kept if they are hard enough or already show work.
 */
package ru.drabevan.model

object MathTaskEligibility {
    fun isSuitableNew(payload: MathDefinition): Boolean {
        // Simple mode skips every size check, so any operands pass.
        if (payload.mode == MathMode.SIMPLE) return true
        return when (payload.operation) {
            Operation.ADD, Operation.SUBTRACT -> payload.left >= 10 && payload.right >= 10
            Operation.MULTIPLY -> payload.left >= 10
            // Integer division: 100 / 9 = 11 passes, but 90 / 10 = 9 fails; right > 0 is checked
            // first so the division never divides by zero.
            Operation.DIVIDE -> payload.left >= 10 && payload.right > 0 && payload.left / payload.right >= 10
        }
    }

    fun requireNewDefinition(definition: TaskDefinition) {
        LearningValidator.validateDefinition(definition)
        // Non-math payloads get only the general validation and are never rejected as too simple.
        val payload = definition.payload as? MathDefinition ?: return
        require(isSuitableNew(payload)) { "Новый пример в столбик слишком простой" }
    }

    fun hasNotebookWork(state: NotebookState?): Boolean {
        if (state == null) return false
        // A single filled cell counts as work, even with empty history and no errors.
        if (state.values.values.any { value -> value != null }) return true
        return state.editHistory.isNotEmpty() ||
            state.openedHintIds.isNotEmpty() ||
            state.attemptFingerprints.isNotEmpty() ||
            state.validStepIds.isNotEmpty() ||
            state.errors > 0 ||
            state.readyToComplete
    }

    fun canRestore(record: LearningTaskRecord): Boolean {
        // Records with non-math payloads are always restorable.
        val payload = record.definition.payload as? MathDefinition ?: return true
        return isSuitableNew(payload) || hasNotebookWork(record.notebook)
    }

    fun canImportLegacy(task: MathTask, values: Map<String, String>, hasPriorWork: Boolean = false): Boolean {
        val payload = MathDefinition(task.operation, if (task.simple) MathMode.SIMPLE else MathMode.NOTEBOOK, task.left, task.right)
        // Values that are all blank do not count as prior work.
        return isSuitableNew(payload) || hasPriorWork || values.values.any { value -> value.isNotBlank() }
    }
}
