/*
 * Serializable record of a child's reward request; status defaults to "pending" and created to
 * zero.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class RewardRequest(
    val id: String,
    val rewardId: String,
    val childId: String,
    val title: String,
    val price: Long,
    val status: String = "pending",
    val created: Long = 0L
)
