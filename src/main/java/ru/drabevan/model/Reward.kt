/*
 * Serializable reward tied to a child id, with a price, active by default.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class Reward(
    val id: String,
    val childId: String,
    val title: String,
    val price: Long,
    val active: Boolean = true
)
