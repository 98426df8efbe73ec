package ru.drabevan.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.drabevan.model.Story

internal suspend fun FamilyRepository.deleteStoriesInTransaction(childId: String, storyIds: Set<String>) {
    // Ids are read from decoded payloads, so a story belonging to another child is rejected below.
    val existingIds = dao.documents("story", childId, familyScope).map { json.decodeFromString<Story>(it.payload).id }.toSet()
    // A story missing from the profile is accepted only if a deletion marker exists for it
    require(storyIds.all { it in existingIds || dao.document("storyDeleted:$childId:$it", familyScope) != null }) {
        "История не найдена в этом профиле"
    }
    // Each id becomes its own change with its own cloud delete request.
    storyIds.forEach { id ->
        change("story.delete", childId, buildJsonObject { put("storyId", id) }, id) { deleteStory(childId, id) }
    }
}
