/*
 * Returns the learning record that acquireLearning yields for the key, called with true.
 */
package ru.drabevan.app

import ru.drabevan.model.LearningTaskRecord

internal class PrefetchMathTask(
    private val viewModel: LumiViewModel,
    private val key: LumiViewModel.ReadyLearningKey
) {
    suspend fun run(): LearningTaskRecord = viewModel.acquireLearning(key, true)
}
