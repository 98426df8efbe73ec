/*
 * Stores a child profile as serialized JSON in a document keyed "child:" plus the id, in the
 * family scope.
 */
package ru.drabevan.data

import kotlinx.serialization.encodeToString
import ru.drabevan.model.ChildProfile

internal suspend fun FamilyRepository.saveChildProfile(childId: String, profile: ChildProfile) {
    dao.save(
        DocumentEntity(
            "child:$childId",
            "child",
            childId,
            json.encodeToString(profile),
            familyScope,
        ),
    )
}
