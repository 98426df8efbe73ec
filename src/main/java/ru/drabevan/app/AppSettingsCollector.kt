/*
 * Writes each incoming AppSettings into the view model's state and keeps the math setup's
 * operation inside the allowed set. Ready tasks are cleared first when the settings change.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

class AppSettingsCollector(private val viewModel: LumiViewModel) : kotlinx.coroutines.flow.FlowCollector<ru.drabevan.model.AppSettings> {
    override suspend fun emit(settings: ru.drabevan.model.AppSettings) {
        // Compares by equality with the stored settings, so an identical repeated emission keeps
        // the ready tasks.
        if (viewModel.state.value.settings != settings) {
            viewModel.clearReadyTasks()
        }
        // With no learningV2 block, every Operation is allowed and the current operation is always
        // kept.
        val allowedOps = settings.learningV2?.allowedOperations ?: ru.drabevan.model.Operation.entries.toSet()
        viewModel.state.update {
            // Fall back to the first allowed operation when the current one is no longer allowed
            val safeOp = if (it.mathSetup.operation in allowedOps) {
                it.mathSetup.operation
            } else {
                // Example: if only SUB and MUL are allowed and ADD is current, the first allowed
                // entry in declaration order is chosen; ADD is the result only when nothing is
                // allowed.
                ru.drabevan.model.Operation.entries.firstOrNull { op -> op in allowedOps } 
                    ?: ru.drabevan.model.Operation.ADD
            }
            val safeSetup = if (it.mathSetup.operation == safeOp) {
                it.mathSetup
            } else {
                it.mathSetup.copy(operation = safeOp)
            }
            it.copy(settings = settings, mathSetup = safeSetup)
        }
    }
}
