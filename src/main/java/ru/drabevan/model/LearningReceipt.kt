/*
 * Serializable value recording one event's result: its status, an optional code, a cents delta,
 * ledger ids, authority and receipt time.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Only eventId and status must be present when decoding; every other property falls back to its
 * default when absent.
 */
@Serializable
data class LearningReceipt(
    val eventId: String,
    val status: String,
    val code: String = "",
    val deltaCents: Long = 0L,
    val ledgerIds: List<String> = emptyList(),
    val authority: TaskAuthority? = null,
    val receivedAtMs: Long = 0L,
)
