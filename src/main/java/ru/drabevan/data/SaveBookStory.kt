/*
 * Saves a child's story: loads any copy already stored under the same key, lets
 * BookIntegrity.preserveReading combine it with the supplied story, then writes and returns the
 * combined story.
 */
package ru.drabevan.data

import ru.drabevan.model.BookIntegrity
import ru.drabevan.model.Story

internal suspend fun FamilyRepository.saveBookStory(
  childId: String,
  response: BookSaveResponse,
): Story {
  val suppliedStory = response.story
  val previousDocument = dao.document("story:$childId:${suppliedStory.id}", familyScope)
  // With no stored document, preserveReading receives null as the previous story.
  val previousStory = previousDocument?.let {
    json.decodeFromString(Story.serializer(), it.payload)
  }
  val storedStory = BookIntegrity.preserveReading(previousStory, suppliedStory)
  dao.save(
    DocumentEntity(
      id = "story:$childId:${storedStory.id}",
      kind = "story",
      childId = childId,
      payload = json.encodeToString(Story.serializer(), storedStory),
      familyId = familyScope,
    ),
  )
  return storedStory
}
