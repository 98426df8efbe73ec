/*
 * Gets a math task record by always acquiring learning for the key, with no resume path.
 */
package ru.drabevan.app

import ru.drabevan.model.LearningTaskRecord

internal suspend fun LumiViewModel.startMathTaskRecord(key: LumiViewModel.ReadyLearningKey, snapshot: LumiUiState): LearningTaskRecord {
    return acquireLearning(key, snapshot.onlineLearning())
}
