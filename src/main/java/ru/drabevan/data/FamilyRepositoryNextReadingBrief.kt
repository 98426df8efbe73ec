/*
 * Picks the next reading brief for a child and records that pick in a per-child history document.
 * It loads the child's profile, chooses the reading level, and keeps only the catalog briefs that
 * match the theme and level. Among those, it takes one of the least-shown briefs, then saves the
 * history with the new id added, keeping at most the newest 500 ids.
 */
package ru.drabevan.data

import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import ru.drabevan.model.CatalogReadingBrief
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.LearningCatalog

internal suspend fun FamilyRepository.nextReadingBrief(
    childId: String,
    catalog: LearningCatalog,
    themeId: String?,
): CatalogReadingBrief {
    val documentKey = "child:$childId"
    val profile = dao.document(documentKey, familyScope)?.payload
        ?.let { json.decodeFromString(ChildProfile.serializer(), it) }
        ?: throw FamilyFailure("Профиль не найден")
    val settings = this.settings.first()
    // When autoLevel is on, the level comes from the profile's reading skill; otherwise it comes
    // from the settings.
    val effectiveLevel = if (settings.autoLevel) profile.skills.readingLevel else settings.readingLevel
    // A brief fits when its theme matches (if one is chosen) and the level lies between its first and last level.
    val candidates = catalog.readingBriefs.filter {
        (themeId == null || it.themeId == themeId) &&
            effectiveLevel >= it.levelRange.first() && effectiveLevel <= it.levelRange.last()
    }
    // This throws before any history is read or written, so a failed pick leaves the history
    // unchanged.
    if (candidates.isEmpty()) throw IllegalArgumentException("Нет сюжетов для выбранного мира")
    val historyDocument = "learningReadingHistory:$childId"
    val history = dao.document(historyDocument, familyScope)?.payload
        ?.let { json.decodeFromString(ListSerializer(String.serializer()), it) }.orEmpty()
    // Prefer the briefs that were shown the fewest times so far.
    val minimumSeen = candidates.minOf { candidate -> history.count { it == candidate.id } }
    // Continuing that example, only c remains; when several briefs tie, random() picks one of
    // them.
    val chosen = candidates.filter { history.count { id -> id == it.id } == minimumSeen }.random()
    dao.save(
        DocumentEntity(
            id = historyDocument,
            kind = "learningReadingHistory",
            childId = childId,
            payload = json.encodeToString(ListSerializer(String.serializer()), (history + chosen.id).takeLast(500)),
            familyId = familyScope,
        ),
    )
    return chosen
}
