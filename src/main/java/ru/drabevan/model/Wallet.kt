/*
 * Holds a serializable balance with its ledger entries, defaulting to zero balance and no entries.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class Wallet(
    val balance: Long = 0,
    val entries: List<LedgerEntry> = emptyList(),
)
