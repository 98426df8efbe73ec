/*
 * Serializable enum of borrow notations; ADJACENT_EXCHANGE is its only constant.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
enum class BorrowNotation {
    ADJACENT_EXCHANGE,
}
