/*
 * Overwrites the stored child document with the caller's profile, its skills replaced by a fresh
 * SkillProfile.
 */
package ru.drabevan.data

import kotlinx.serialization.encodeToString
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.SkillProfile

suspend fun FamilyRepository.resetSkills(childId: String, child: ChildProfile) {
    dao.save(DocumentEntity("child:$childId", "child", childId, json.encodeToString(child.copy(skills = SkillProfile())), familyScope))
}
