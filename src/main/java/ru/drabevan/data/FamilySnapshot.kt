/*
 * Bundles one family's state (children, selected child, wallet, progress, rewards, requests,
 * stories, saved words) into a single immutable value.
 */
package ru.drabevan.data

import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayProgress
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.SavedWord
import ru.drabevan.model.Story
import ru.drabevan.model.Wallet
import ru.drabevan.model.WeekProgress

/**
 * confirmedBalance is derived once at construction, so a wallet balance of 120 with 20 pending
 * coins gives 100; copy() keeps the old value unless it is passed again.
 */
data class FamilySnapshot(
    val children: List<ChildProfile> = emptyList(),
    val child: ChildProfile? = null,
    val wallet: Wallet = Wallet(),
    val days: List<DayProgress> = emptyList(),
    val weeks: List<WeekProgress> = emptyList(),
    val rewards: List<Reward> = emptyList(),
    val requests: List<RewardRequest> = emptyList(),
    val stories: List<Story> = emptyList(),
    val words: List<SavedWord> = emptyList(),
    val pendingCoins: Long = 0,
    val confirmedBalance: Long = wallet.balance - pendingCoins
)
