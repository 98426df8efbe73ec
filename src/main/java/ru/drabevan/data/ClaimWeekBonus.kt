/*
 * Pays a child's earned week bonus once, by adding an entry and then saving the stored progress
 * again with claimed set.
 */
package ru.drabevan.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.drabevan.model.WeekProgress

internal suspend fun FamilyRepository.claimWeekBonus(childId: String, id: String) {
    val progress = dao.document("week:$childId:$id", familyScope)?.let {
        json.decodeFromString<WeekProgress>(it.payload)
    } ?: throw FamilyFailure("Неделя не найдена")
    require(progress.earned)
    // A week that is already claimed returns here, so a repeat call adds no second entry.
    if (progress.claimed) return
    addEntry(childId, "week:$id", progress.bonus, "Бонус недели")
    dao.save(DocumentEntity("week:$childId:$id", "week", childId, json.encodeToString(progress.copy(claimed = true)), familyScope))
}
