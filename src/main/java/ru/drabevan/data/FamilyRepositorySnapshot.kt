/*
 * Builds a read-only snapshot of one family's stored data for a single child. It decodes all child
 * profiles, picks one, and sums that child's ledger into a wallet. It then decodes the child's
 * day, week, reward, request, story and word documents from their JSON payloads. Every read passes
 * the repository's familyScope.
 */
package ru.drabevan.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayProgress
import ru.drabevan.model.LedgerEntry
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.SavedWord
import ru.drabevan.model.Story
import ru.drabevan.model.Wallet
import ru.drabevan.model.WeekProgress

internal class FamilyRepositorySnapshot(
    private val repository: FamilyRepository,
    private val childId: String,
) {
    suspend operator fun invoke(): FamilySnapshot {
        // The empty owner id fetches the family's child documents, not those of one child.
        val profiles = repository.dao.documents("child", "", repository.familyScope).map {
            repository.json.decodeFromString(ChildProfile.serializer(), it.payload)
        }
        // An unknown childId falls back to the first profile, and no profiles gives a null child.
        val selectedChild = profiles.firstOrNull { it.id == childId } ?: profiles.firstOrNull()
        val profileId = selectedChild?.id.orEmpty()
        // With no child the ledger is empty, but the later document queries still run with the
        // empty profile id.
        val ledger = if (profileId.isEmpty()) {
            emptyList()
        } else {
            repository.dao.ledger(profileId, repository.familyScope).map { LedgerEntry(it.id, it.delta, it.label, it.created) }
        }
        // Ledger ids that are still waiting in the outbox
        val pendingIds = repository.dao.pending(repository.familyScope).flatMap {
            // Each pending row stores its ledger ids as a JSON list of strings, and the set merges
            // duplicates across rows.
            repository.json.decodeFromString(ListSerializer(String.serializer()), it.ledgerIds)
        }.toSet()
        // The balance sums every ledger delta, so pending entries count too.
        val wallet = Wallet(ledger.sumOf { it.delta }, ledger)
        // pendingCoins is already included in the wallet balance. For ledger deltas 5, -3 and 2
        // with only the -3 entry pending, the balance is 4 and pendingCoins is -3.
        return FamilySnapshot(
            children = profiles,
            child = selectedChild,
            wallet = wallet,
            days = repository.dao.documents("day", profileId, repository.familyScope)
                .map { repository.json.decodeFromString(DayProgress.serializer(), it.payload) },
            weeks = repository.dao.documents("week", profileId, repository.familyScope)
                .map { repository.json.decodeFromString(WeekProgress.serializer(), it.payload) },
            rewards = repository.dao.documents("reward", profileId, repository.familyScope)
                .map { repository.json.decodeFromString(Reward.serializer(), it.payload) },
            requests = repository.dao.documents("request", profileId, repository.familyScope)
                .map { repository.json.decodeFromString(RewardRequest.serializer(), it.payload) },
            stories = repository.dao.documents("story", profileId, repository.familyScope)
                .map { repository.json.decodeFromString(Story.serializer(), it.payload) }
                .sortedWith(SnapshotStoryComparator()),
            words = repository.dao.documents("word", profileId, repository.familyScope)
                .map { repository.json.decodeFromString(SavedWord.serializer(), it.payload) },
            pendingCoins = ledger.filter { it.id in pendingIds }.sumOf { it.delta },
        )
    }
}
