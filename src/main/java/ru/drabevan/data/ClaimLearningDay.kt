/*
 * Claims a learning day's bonus: uses the stored day progress or, when none is saved, the given
 * day's progress, adds the bonus entry, saves the progress as claimed, then queues a
 * learning-period event for that day.
 */
package ru.drabevan.data

import ru.drabevan.model.DayProgress
import ru.drabevan.model.LearningDay

internal suspend fun FamilyRepository.claimLearningDay(
    childId: String,
    day: LearningDay,
    periodId: String,
    eventId: String,
) {
    val key = "day:$childId:${day.progress.date}"
    val current = dao.document(key, familyScope)
        ?.let { json.decodeFromString(DayProgress.serializer(), it.payload) }
        ?: day.progress
    // Claimed days return before the earned check, so repeat calls finish without error.
    if (current.claimed) return
    require(current.earned) { "Сначала выполни задания дня" }
    addEntry(childId, "day:${day.progress.date}", current.bonus, "Бонус дня")
    dao.save(
        DocumentEntity(
            "day:$childId:${day.progress.date}",
            "day",
            childId,
            json.encodeToString(DayProgress.serializer(), current.copy(claimed = true)),
            familyScope,
        )
    )
    queueLearningPeriod(
        childId,
        "day.claimed",
        periodId,
        eventId,
        key,
        "$childId:day:${day.progress.date}",
    )
}
