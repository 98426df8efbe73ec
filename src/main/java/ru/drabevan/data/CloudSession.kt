/*
 * Serializable session record holding an ID, access and refresh tokens, a Long expiry and a role
 * string.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class CloudSession(
    val id: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val role: String
)
