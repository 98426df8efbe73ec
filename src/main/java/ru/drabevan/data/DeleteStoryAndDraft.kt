/*
 * Deletes a child's story, saving a deletion marker first, and clears the reading draft when it
 * refers to that story.
 */
package ru.drabevan.data

import kotlinx.serialization.encodeToString

internal suspend fun FamilyRepository.deleteStory(childId: String, id: String) {
    dao.save(DocumentEntity("storyDeleted:$childId:$id", "storyDeleted", childId, json.encodeToString<String>(id), familyScope))
    // In local scope, story keys omit the child id.
    dao.delete(if (familyScope == "local") "story:$id" else "story:$childId:$id", familyScope)
    val draftId = "draft:$childId:reading"
    val draft = dao.document(draftId, familyScope)
    if (draft?.payload == id) dao.delete(draftId, familyScope)
}
