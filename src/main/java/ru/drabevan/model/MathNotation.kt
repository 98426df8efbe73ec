/*
 * Bundles the chosen notations for multiplication and borrowing into one serializable value.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take the defaults below.
 */
@Serializable
data class MathNotation(
    val multiply: MultiplicationNotation = MultiplicationNotation.EXPLICIT_ZERO,
    val borrow: BorrowNotation = BorrowNotation.ADJACENT_EXCHANGE
)
