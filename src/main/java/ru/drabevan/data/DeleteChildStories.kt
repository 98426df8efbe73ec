/*
 * Deletes a batch of a child's stories after confirming the child's profile document exists.
 */
package ru.drabevan.data

import androidx.room.withTransaction
import ru.drabevan.model.ChildProfile

internal suspend fun FamilyRepository.deleteChildStories(childId: String, storyIds: Set<String>) {
    require(storyIds.size in 1..200) { "Выберите истории для удаления" }
    val child = dao.document("child:$childId", familyScope)?.let { json.decodeFromString<ChildProfile>(it.payload) }
    requireNotNull(child) { "Профиль не найден" }
    // If any story deletion throws, withTransaction rolls back every deletion in the batch.
    db.withTransaction {
        deleteStoriesInTransaction(childId, storyIds)
    }
}
