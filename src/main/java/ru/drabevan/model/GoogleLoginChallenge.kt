/*
 * Serializable value holding an id string and a nonce string.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginChallenge(
    val id: String,
    val nonce: String,
)
