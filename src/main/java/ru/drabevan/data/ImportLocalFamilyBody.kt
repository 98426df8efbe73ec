/*
 * Builds an import request from every child profile stored under the local family. Each decoded
 * profile is bundled with its ledger and its per-child documents, which loadDocuments fetches and
 * decodes kind by kind. Stored app settings, or defaults, pass through wireSettings. When learning
 * is unsupported, learning data is left out. The finished request is serialized and saved as a
 * local_import document before it is returned.
 */
package ru.drabevan.data

import kotlinx.coroutines.flow.first
import ru.drabevan.model.AppSettings
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayProgress
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.LedgerEntry
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.SavedWord
import ru.drabevan.model.Story
import ru.drabevan.model.WeekProgress

internal suspend fun FamilyRepository.importLocalFamilyBody(
    importId: String,
    supportsLearning: Boolean,
): ImportRequest {
    val profiles = dao.documents("child", familyId = "local").map {
        json.decodeFromString(ChildProfile.serializer(), it.payload)
    }
    // An empty local family fails here with IllegalArgumentException, before any other reads and
    // before anything is saved.
    require(profiles.isNotEmpty()) { "Нет локальных профилей для переноса" }
    val children = profiles.map { child ->
        ImportedChild(
            // Without learning support the learning maps of the skill profile are cleared.
            profile = if (supportsLearning) {
                child
            } else {
                child.copy(
                    skills = child.skills.copy(
                        learningGames = emptyMap(),
                        mathByOperation = emptyMap(),
                    ),
                )
            },
            ledger = dao.ledger(child.id, "local").map {
                LedgerEntry(it.id, it.delta, it.label, it.created)
            },
            days = loadDocuments("day", child.id) { json.decodeFromString(DayProgress.serializer(), it) },
            weeks = loadDocuments("week", child.id) { json.decodeFromString(WeekProgress.serializer(), it) },
            rewards = loadDocuments("reward", child.id) { json.decodeFromString(Reward.serializer(), it) },
            requests = loadDocuments("request", child.id) {
                json.decodeFromString(RewardRequest.serializer(), it)
            },
            stories = loadDocuments("story", child.id) { json.decodeFromString(Story.serializer(), it) },
            words = loadDocuments("word", child.id) { json.decodeFromString(SavedWord.serializer(), it) },
            learningTasks = if (!supportsLearning) {
                emptyList()
            } else {
                loadDocuments("learningTask", child.id) {
                    json.decodeFromString(LearningTaskRecord.serializer(), it).definition
                }
            },
        )
    }
    // Reads one snapshot of preferences; a missing settings key falls back to default AppSettings.
    val settings = prefs.data.first()[settingsKey]?.let {
        json.decodeFromString(AppSettings.serializer(), it)
    } ?: AppSettings()
    return ImportRequest(
        importId = importId,
        children = children,
        settings = wireSettings(settings, supportsLearning),
    ).also {
        // Saved inside also, so the stored JSON is the same request the caller receives; reusing
        // an importId reuses the id import:<importId>.
        dao.save(
            DocumentEntity(
                "import:$importId",
                "local_import",
                "",
                json.encodeToString(ImportRequest.serializer(), it),
                "local",
            ),
        )
    }
}

/**
 * Decodes payloads in query order; one payload that fails to decode throws and aborts the whole
 * import.
 */
private suspend fun <T> FamilyRepository.loadDocuments(
    kind: String,
    childId: String,
    decode: (String) -> T,
): List<T> = dao.documents(kind, childId, "local").map { decode(it.payload) }
