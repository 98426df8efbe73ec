/*
 * Renames a child's mascot: after the parent check it decodes the stored child profile, failing
 * when absent, then passes an upsert with the profile JSON to change, whose block saves the
 * updated profile.
 */
package ru.drabevan.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import ru.drabevan.model.ChildProfile

internal suspend fun FamilyRepository.changeMascotName(childId: String, chosen: String) {
    requireParent()
    val profile = dao.document("child:$childId", familyScope)
        ?.let { json.decodeFromString<ChildProfile>(it.payload) }
        ?: throw FamilyFailure("Профиль не найден")
    // An unchanged name returns early and records no change.
    if (profile.mascotName == chosen) return
    val updated = profile.copy(mascotName = chosen)
    // Adding the pair puts mascotName into the map, replacing any encoded value.
    val settings = json.encodeToJsonElement(updated).jsonObject +
        ("mascotName" to JsonPrimitive(chosen))
    change("child.upsert", childId, JsonObject(settings)) {
        saveChildProfile(childId, updated)
    }
}
