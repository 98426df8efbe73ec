/*
 * Normalizes the name through MascotNames, then changes the mascot name inside a
 * learningTransaction.
 */
package ru.drabevan.data

import ru.drabevan.model.MascotNames

internal suspend fun FamilyRepository.setMascotNameTx(name: String, childId: String) {
    val cleaned = MascotNames.normalize(name)
    learningTransaction { changeMascotName(childId, cleaned) }
}
