/*
 * Creates and persists a new game task for a child, choosing its template with the child's earlier
 * tasks of the same kind in view. The profile must exist, and its normalized mascot name goes into
 * the task.
 */
package ru.drabevan.data

import kotlinx.serialization.decodeFromString
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.GameTaskRequest
import ru.drabevan.model.LearningCatalog
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningTaskFactory
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.MascotNames

internal suspend fun FamilyRepository.createGameTask(
    childId: String,
    catalog: LearningCatalog,
    request: GameTaskRequest
): LearningTaskRecord {
    // A missing profile throws FamilyFailure before any task lookup happens.
    val profile = dao.document("child:$childId", familyScope)?.let {
        json.decodeFromString<ChildProfile>(it.payload)
    } ?: throw FamilyFailure("Профиль не найден")
    // Earlier tasks of the same game kind from the current catalog version, oldest first
    val existing = dao.documents("learningTask", childId, familyScope).map {
        json.decodeFromString<LearningTaskRecord>(it.payload)
    }.filter {
        // Tasks from other catalog versions are ignored.
        learningKind(it.definition.payload) == request.kind && it.definition.catalogVersion == catalog.version
    }.sortedBy { it.createdAtMs }
    val task = LearningTaskFactory.game(
        catalog,
        childId,
        request,
        existing.mapNotNull { it.definition.templateId },
        excludedTemplateIds = existing.filter {
            it.completionState in setOf(LearningCompletionState.EDITING, LearningCompletionState.PENDING_SERVER)
        }.mapNotNull { it.definition.templateId }.toSet(),
        mascotName = MascotNames.normalize(profile.mascotName)
    )
    return persistNewLearningTask(task)
}
