/*
 * Serializable shop entry priced in whole cents as a Long, with a quantity cap of 10 unless
 * overridden.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopItem(
    val id: String,
    val label: String,
    val priceCents: Long,
    val maxQuantity: Int = 10,
    val assetKey: String = "",
)
