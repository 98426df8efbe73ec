/*
 * Pairs a LearningHint with a charge in cents and a pending flag.
 */
package ru.drabevan.model

data class HintResult(
    val hint: LearningHint,
    val chargeCents: Long,
    val pending: Boolean,
)
