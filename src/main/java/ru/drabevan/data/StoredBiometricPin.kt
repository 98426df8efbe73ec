/*
 * Serializable record of a PIN's IV and ciphertext strings, tagged with family id and credential
 * version; version defaults to 1.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredBiometricPin(
    val version: Int = 1,
    val familyId: String,
    val credentialVersion: String,
    val iv: String,
    val ciphertext: String,
)
