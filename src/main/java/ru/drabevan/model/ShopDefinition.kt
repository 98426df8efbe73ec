/*
 * Describes a shop task as an immutable serializable TaskPayload; decoding needs only items, while
 * every other field takes its default when absent.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name shop identifies this class when a TaskPayload is encoded polymorphically.
 */
@Serializable
@SerialName("shop")
data class ShopDefinition(
    val mode: ShopMode = ShopMode.BUY_CHANGE,
    val items: List<ShopItem>,
    val requiredBasket: Map<String, Int> = emptyMap(),
    val denominations: List<Long> = listOf(1, 2, 5, 10, 20, 50, 100),
    val budgetCents: Long = 0,
    val goal: ShopGoal = ShopGoal.ANY_VALID_BASKET,
    val compareItemIds: List<String> = emptyList(),
    val availablePayment: Map<Long, Int> = emptyMap(),
    val availableChange: Map<Long, Int> = emptyMap(),
    val minimumDistinctItems: Int = 1,
    val maximumTotalItems: Int = 100,
    val minimumQuantity: Int = 1,
    val requiredPaymentCents: Long? = null,
) : TaskPayload
