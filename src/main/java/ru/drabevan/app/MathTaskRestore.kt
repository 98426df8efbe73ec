/*
 * Helpers that look for restorable work in old math UI state and pass stored task records through
 * a definition check.
 */
package ru.drabevan.app

import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.MathTask
import ru.drabevan.model.MathTaskEligibility

fun MathUiState.hasLegacyMathWork(): Boolean =
    values.values.any(String::isNotBlank) || hints.isNotEmpty() || errors > 0 || MathTaskEligibility.hasNotebookWork(notebook)

/**
 * Null when there is no task, it is solved, or legacy import is refused.
 */
fun MathUiState.restorableLegacyMath(): MathTask? =
    task?.takeIf {
        !solved && MathTaskEligibility.canImportLegacy(it, values, hasLegacyMathWork())
    }

fun requireReadyMath(record: LearningTaskRecord): LearningTaskRecord {
    MathTaskEligibility.requireNewDefinition(record.definition)
    return record
}
