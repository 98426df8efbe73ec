/*
 * Chooses the task record for a game: when resuming, the child's latest saved task of this kind is
 * fetched, and a failed fetch throws through getOrThrow; otherwise a new one is acquired.
 */
package ru.drabevan.app

import ru.drabevan.model.LearningTaskRecord

internal suspend fun LumiViewModel.startGameRecord(resume: Boolean, snapshot: LumiUiState, kind: String, selection: LearningSessionToken, token: LearningSessionToken, key: LumiViewModel.ReadyLearningKey): LearningTaskRecord {
    val record = if (resume) {
        family.latestLearningTask(snapshot.childId, kind).getOrThrow()
    } else {
        null
    }
    // These checks run after the lookup, which may suspend, so they see the selection and
    // generation as they are when it finishes.
    requireSelection(selection)
    requireGeneration(token)
    // A saved task is reused only when it matches the requested theme
    return if (record == null || key.themeId != null && record.definition.themeId != key.themeId) acquireLearning(key, snapshot.onlineLearning()) else record
}
