package ru.drabevan.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.drabevan.model.AppSettings
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayProgress
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.SavedWord
import ru.drabevan.model.Story
import ru.drabevan.model.WeekProgress

/**
 * Rebuilds one family's local documents and ledger from a remote snapshot, keeping the local
 * entries that pending uploads still need and any drafts of guarded kinds.
 */
internal class RemoteFamilyMerge(
    val remote: RemoteFamily,
    val dao: LumiDao,
    val json: Json,
    val accepted: List<String>
) {
    /**
     * Order matters: local copies are collected before clearDocuments and clearLedger wipe the
     * family's rows. They are written back only after the remote data is saved, so a kept local
     * document replaces the remote one with the same id.
     */
    suspend fun execute() {
        val familyId = remote.familyId

        // Stores one document as "<kind>:<id>" with the encoded value as payload.
        suspend fun <T> save(kind: String, id: String, childId: String, value: T, encode: (T) -> String) {
            dao.save(DocumentEntity("$kind:$id", kind, childId, encode(value), familyId))
        }

        dao.acknowledge(accepted, familyId)
        val pending = dao.pending(familyId)
        // documentIds and ledgerIds each hold a JSON array of strings. The union over all pending
        // entries gives the ids that must survive the wipe, and duplicate ids collapse in the set.
        val blockedDocumentIds = pending.flatMap { json.decodeFromString(ListSerializer(String.serializer()), it.documentIds) }.toSet()
        val blockedLedgerIds = pending.flatMap { json.decodeFromString(ListSerializer(String.serializer()), it.ledgerIds) }.toSet()
        val remoteChildIds = remote.children.map { it.profile.id }.toSet()
        val guardedKinds = setOf("draft", "storyDeleted", "learningTask", "learningLegacyMap", "learningPeriods", "learningDayDefinition", "learningWeekDefinition", "learningReadingHistory")
        val localDocuments = dao.allDocuments(familyId).filter {
            // A document is kept if a pending upload names it, or if its kind is guarded and its
            // child exists remotely. Guarded documents of children missing from the snapshot are
            // dropped.
            it.id in blockedDocumentIds || (it.kind in guardedKinds && it.childId in remoteChildIds)
        }
        // Per child, the deleted ids are the remote tombstones plus locally stored storyDeleted
        // payloads, so a local deletion not yet on the server still hides the story. Remote {a}
        // with local tombstone b gives {a, b}.
        val remoteDeletedIds = remote.children.associate { child ->
            child.profile.id to (
                child.deletedStoryIds.toSet() +
                    localDocuments.filter { it.kind == "storyDeleted" && it.childId == child.profile.id }
                        .map { json.decodeFromString(String.serializer(), it.payload) }
            )
        }
        // Only ledger rows named by pending uploads are kept for reinsertion.
        val localLedgers = dao.allLedger(familyId).filter { it.id in blockedLedgerIds }
        dao.clearDocuments(familyId)
        dao.clearLedger(familyId)
        remote.children.forEach { child ->
            val childId = child.profile.id
            save("child", childId, childId, child.profile) { json.encodeToString(ChildProfile.serializer(), it) }
            val deletedIds = remoteDeletedIds[childId].orEmpty()
            deletedIds.forEach { deletedId ->
                save("storyDeleted", "$childId:$deletedId", childId, deletedId) { json.encodeToString(String.serializer(), it) }
            }
            // A tombstone wins over remote content, so deleted stories are not saved at all.
            child.stories.filterNot { it.id in deletedIds }.forEach { story ->
                save("story", "$childId:${story.id}", childId, story) { json.encodeToString(Story.serializer(), it) }
            }
            // Words that differ only in case share one document id.
            child.words.forEach { word ->
                save("word", "$childId:${word.word.lowercase()}", childId, word) { json.encodeToString(SavedWord.serializer(), it) }
            }
            child.rewards.forEach { reward ->
                save("reward", reward.id, childId, reward) { json.encodeToString(Reward.serializer(), it) }
            }
            child.requests.forEach { request ->
                save("request", request.id, childId, request) { json.encodeToString(RewardRequest.serializer(), it) }
            }
            child.days.forEach { day ->
                save("day", "$childId:${day.date}", childId, day) { json.encodeToString(DayProgress.serializer(), it) }
            }
            child.weeks.forEach { week ->
                save("week", "$childId:${week.id}", childId, week) { json.encodeToString(WeekProgress.serializer(), it) }
            }
            child.learningTasks.forEach { remoteTask ->
                val id = "learningTask:$childId:${remoteTask.definition.id}"
                // Looks the draft up by the full stored id, which save builds by prefixing the
                // kind.
                val draft = localDocuments.firstOrNull { it.id == id }?.let {
                    json.decodeFromString(LearningTaskRecord.serializer(), it.payload)
                }
                // Local work on the task is kept; a confirmed remote completion wins over the local state.
                val final = if (draft == null) remoteTask else remoteTask.copy(
                    notebook = draft.notebook,
                    game = draft.game,
                    completionState = if (remoteTask.completionState == LearningCompletionState.CONFIRMED) {
                        remoteTask.completionState
                    } else {
                        draft.completionState
                    },
                    errorCode = draft.errorCode,
                    completionEventId = draft.completionEventId,
                    createdAtMs = draft.createdAtMs
                )
                // Saved under the same id that authoritativeTaskIds lists, so the write-back below
                // skips the local copy of this task.
                save("learningTask", "$childId:${remoteTask.definition.id}", childId, final) { json.encodeToString(LearningTaskRecord.serializer(), it) }
            }
            // Wallet entries are passed to mergeEntry instead of save. The ledger was cleared
            // above, so this holds only remote entries until pending rows return.
            child.wallet.entries.forEach { dao.mergeEntry(LedgerEntity(it.id, childId, it.delta, it.label, it.at, familyId)) }
        }
        // Decoding and then re-encoding stores the settings payload in the AppSettings form.
        val settings = json.decodeFromJsonElement(AppSettings.serializer(), remote.settings)
        dao.save(DocumentEntity("settings:", "settings", "", json.encodeToString(AppSettings.serializer(), settings), familyId))
        dao.save(DocumentEntity("version:", "version", "", remote.settingsVersion.toString(), familyId))
        val authoritativeTaskIds = remote.children.flatMap { child ->
            child.learningTasks.map { "learningTask:${child.profile.id}:${it.definition.id}" }
        }.toSet()
        // Local copies overwrite the new rows, except tasks merged above and stories whose id is
        // in their child's deleted set. The story payload is decoded only to read its id.
        localDocuments.filter {
            it.id !in authoritativeTaskIds &&
                !(it.kind == "story" && remoteDeletedIds[it.childId].orEmpty().contains(json.decodeFromString(Story.serializer(), it.payload).id))
        }.forEach { dao.save(it) }
        // A pending ledger row is reinserted only if no event with its id exists yet, so a remote
        // entry with the same id takes precedence.
        localLedgers.forEach { if (!dao.eventExists(it.id, familyId)) dao.insert(it) }
    }
}
