/*
 * Serializable login body sending a challenge id, identity token and device name.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val challengeId: String,
    val idToken: String,
    val deviceName: String,
)
