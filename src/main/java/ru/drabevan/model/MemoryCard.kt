/*
 * Serializable card record holding id, pairId and label, with an optional assetId.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class MemoryCard(val id: String, val pairId: String, val label: String, val assetId: String = "")
