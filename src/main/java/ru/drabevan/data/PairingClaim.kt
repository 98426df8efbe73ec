/*
 * Serializable claim carrying a pairing code and the device's name.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class PairingClaim(
    val code: String,
    val deviceName: String,
)
