/*
 * Stores a child profile as a JSON document with the id child:<id>, within the family scope.
 */
package ru.drabevan.data

import kotlinx.serialization.encodeToString
import ru.drabevan.model.ChildProfile

internal suspend fun FamilyRepository.saveChildDocument(child: ChildProfile) {
    dao.save(DocumentEntity("child:${child.id}", "child", child.id, json.encodeToString(child), familyScope))
}
