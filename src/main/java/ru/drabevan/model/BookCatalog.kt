/*
 * Serializable catalog holding a version, a classification and book summaries.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class BookCatalog(
    val catalogVersion: String,
    val classification: String,
    val books: List<BookSummary>,
)
