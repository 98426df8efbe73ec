/*
 * Serializable task record holding a definition hash, versions, cent amounts and an issue time.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskAuthority(
    val definitionHash: String,
    val validatorVersion: Int = 1,
    val rewardCents: Long = 0L,
    val hintPriceCents: Long = 0L,
    val policyVersion: Int = 1,
    val issuedAtMs: Long = 0L,
)
