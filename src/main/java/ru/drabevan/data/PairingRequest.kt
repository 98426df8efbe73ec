/*
 * Serializable request carrying the list of child identifiers for pairing.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class PairingRequest(
    val childIds: List<String>,
)
