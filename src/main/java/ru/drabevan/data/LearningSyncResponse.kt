/*
 * Serializable sync reply that bundles the learning receipts, the remote family and the server's
 * current time in milliseconds.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import ru.drabevan.model.LearningReceipt

@Serializable
data class LearningSyncResponse(
    val results: List<LearningReceipt>,
    val family: RemoteFamily,
    val serverNowMs: Long,
)
