/*
 * Serializable request body that carries a single refresh token string.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
