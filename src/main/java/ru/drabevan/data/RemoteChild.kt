/*
 * Bundles all the data held for one child into a single kotlinx.serialization record: a required
 * profile, plus a wallet and lists of days, weeks, rewards, requests, stories, words and learning
 * items.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayProgress
import ru.drabevan.model.LearningReceipt
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.SavedWord
import ru.drabevan.model.Story
import ru.drabevan.model.Wallet
import ru.drabevan.model.WeekProgress

/**
 * Only profile lacks a default, so decoding input that omits any other key yields a fresh Wallet
 * or an empty list there. learningDocuments stays as raw JsonObject values, so decoding does not
 * check their inner structure.
 */
@Serializable
data class RemoteChild(
    val profile: ChildProfile,
    val wallet: Wallet = Wallet(),
    val days: List<DayProgress> = emptyList(),
    val weeks: List<WeekProgress> = emptyList(),
    val rewards: List<Reward> = emptyList(),
    val requests: List<RewardRequest> = emptyList(),
    val stories: List<Story> = emptyList(),
    val words: List<SavedWord> = emptyList(),
    val learningTasks: List<LearningTaskRecord> = emptyList(),
    val learningReceipts: List<LearningReceipt> = emptyList(),
    val learningDocuments: List<JsonObject> = emptyList(),
    val deletedStoryIds: List<String> = emptyList(),
)
