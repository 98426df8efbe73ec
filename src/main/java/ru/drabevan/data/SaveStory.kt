/*
 * Saves one story as a child's document row unless that story was marked deleted.
 */
package ru.drabevan.data

import kotlinx.serialization.encodeToString
import ru.drabevan.model.Story

internal class SaveStory(
    private val repository: FamilyRepository,
    private val childId: String,
    private val story: Story,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // An existing storyDeleted marker makes the save throw with the code story_deleted.
        if (repository.dao.document("storyDeleted:$childId:${story.id}", repository.familyScope) != null) {
            throw FamilyFailure("Эта история удалена", "story_deleted")
        }
        // Outside local scope the id gets a child prefix: child c1 and story s7 give story:c1:s7,
        // while local scope gives story:s7.
        val scopedStoryId = if (repository.familyScope == "local") story.id else "$childId:${story.id}"
        repository.dao.save(
            DocumentEntity(
                id = "story:$scopedStoryId",
                kind = "story",
                childId = childId,
                payload = repository.json.encodeToString(story),
                familyId = repository.familyScope
            )
        )
    }

}
