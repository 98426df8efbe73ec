/*
 * Holds one serializable entry made of an id, a Long delta and a label.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Input that lacks at is decoded with at set to 0L.
 */
@Serializable
data class LedgerEntry(
    val id: String,
    val delta: Long,
    val label: String,
    val at: Long = 0L,
)
