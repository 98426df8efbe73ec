/*
 * Claims a learning week's bonus: stored week progress wins over the passed-in progress, already
 * claimed weeks return early, the bonus entry is added, the progress is saved as claimed, and a
 * week.claimed period event is queued.
 */
package ru.drabevan.data

import ru.drabevan.model.LearningWeek
import ru.drabevan.model.WeekProgress

internal suspend fun FamilyRepository.claimLearningWeek(
    childId: String,
    week: LearningWeek,
    periodId: String,
    eventId: String,
) {
    val key = "week:$childId:${week.progress.id}"
    val current = dao.document(key, familyScope)
        ?.let { json.decodeFromString(WeekProgress.serializer(), it.payload) }
        ?: week.progress
    if (current.claimed) return
    require(current.earned) { "Сначала выполни задания недели" }
    addEntry(childId, "week:${week.progress.id}", current.bonus, "Бонус недели")
    dao.save(
        DocumentEntity(
            "week:$childId:${week.progress.id}",
            "week",
            childId,
            json.encodeToString(WeekProgress.serializer(), current.copy(claimed = true)),
            familyScope,
        )
    )
    // Runs only after the save, so a failed requirement or save queues nothing.
    queueLearningPeriod(
        childId,
        "week.claimed",
        periodId,
        eventId,
        key,
        "$childId:week:${week.progress.id}",
    )
}
