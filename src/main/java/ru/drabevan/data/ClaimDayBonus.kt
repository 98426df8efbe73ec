/*
 * Pays a child's stored day bonus: loads the day document, requires it earned, adds the bonus
 * entry, then rewrites the document marked claimed.
 */
package ru.drabevan.data

import ru.drabevan.model.DayProgress

internal suspend fun FamilyRepository.claimDayBonus(childId: String, date: String) {
    val current = dao.document("day:$childId:$date", familyScope)
        ?.let { json.decodeFromString(DayProgress.serializer(), it.payload) }
        ?: throw FamilyFailure("День не найден")
    require(current.earned) { "Failed requirement." }
    // Claimed days return early, so a repeat call adds no second entry.
    if (current.claimed) return
    addEntry(childId, "day:$date", current.bonus, "Бонус дня")
    dao.save(
        DocumentEntity(
            "day:$childId:$date",
            "day",
            childId,
            json.encodeToString(DayProgress.serializer(), current.copy(claimed = true)),
            familyScope,
        )
    )
}
