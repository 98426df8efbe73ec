/*
 * Lists the serializable financial goals a collected shop basket can target.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Финансовая цель собранной корзины. */
@Serializable
enum class ShopGoal {
    ANY_VALID_BASKET,
    MAX_ITEMS,
    MIN_PRICE,
    MAX_PRICE,
    PRICE_DIFFERENCE
}
