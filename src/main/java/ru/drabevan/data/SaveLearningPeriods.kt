/*
 * Saves a child's learning periods as one document, then one day document and one week document
 * for the current period and for each earned unclaimed one, all in familyScope.
 */
package ru.drabevan.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.drabevan.model.LearningPeriods

suspend fun FamilyRepository.saveLearningPeriods(childId: String, periods: LearningPeriods) {
    dao.save(
        DocumentEntity(
            id = "learningPeriods:$childId",
            kind = "learningPeriods",
            childId = childId,
            payload = json.encodeToString(periods),
            familyId = familyScope
        )
    )
    // These are the document ids named by the outbox entries that dao.pending returns for this
    // scope.
    val pendingDocumentIds = dao.pending(familyScope)
        .flatMap { json.decodeFromString<List<String>>(it.documentIds) }
        .toSet()
    (listOf(periods.currentDay) + periods.earnedUnclaimedDays).forEach { day ->
        val id = "${childId}:${day.progress.date}"
        // A day document is skipped while a pending entry names it. For example, child c1 with
        // progress date d gives the id day:c1:d.
        if ("day:$id" !in pendingDocumentIds) dao.save(DocumentEntity("day:$id", "day", childId, json.encodeToString(day.progress), familyScope))
    }
    (listOf(periods.currentWeek) + periods.earnedUnclaimedWeeks).forEach { week ->
        val id = "${childId}:${week.progress.id}"
        if ("week:$id" !in pendingDocumentIds) dao.save(DocumentEntity("week:$id", "week", childId, json.encodeToString(week.progress), familyScope))
    }
}
