/*
 * Serializable value pairing a code string with a Long expiry value.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class FamilyLink(
    val code: String,
    val expiresAt: Long,
)
