/*
 * Picks the newest learning task that is still being edited and passes the restore eligibility
 * check.
 */
package ru.drabevan.data

import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.MathTaskEligibility

/**
 * Returns null when the list is empty or no record passes the filter; among equal creation times,
 * the first match wins.
 */
fun latestRestorableLearningTask(
    records: List<LearningTaskRecord>,
): LearningTaskRecord? = records
    .filter {
        it.completionState == LearningCompletionState.EDITING &&
            MathTaskEligibility.canRestore(it)
    }
    .maxByOrNull { it.createdAtMs }
