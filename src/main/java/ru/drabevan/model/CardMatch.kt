/*
 * Serializable record pairing two string ids, firstId and secondId, as one match.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class CardMatch(val firstId: String, val secondId: String)
