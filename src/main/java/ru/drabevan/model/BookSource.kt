/*
 * Describes one book source as four plain strings, including its retrieval time.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the encoder and decoder for these fields.
 */
@Serializable
data class BookSource(
    val name: String,
    val url: String,
    val revisionUrl: String,
    val retrievedAt: String
)
