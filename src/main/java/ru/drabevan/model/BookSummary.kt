/*
 * Serializable book metadata record that derives a story key and a provenance record from its own
 * fields.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class BookSummary(
    val id: String,
    val edition: String,
    val title: String,
    val author: String,
    val language: String,
    val ageMin: Int,
    val ageMax: Int,
    val level: Int,
    val genres: List<String>,
    val categories: List<String>,
    val wordCount: Int,
    val pageCount: Int,
    val textSha256: String,
    val source: BookSource,
    val rights: BookRights,
    val attribution: String,
    val editorialNote: String
) {
    /**
     * Recomputed on each read; id "42" with edition "2" yields "book:42:2", so editions of one
     * book get distinct keys.
     */
    val storyId: String get() = "book:$id:$edition"
    /**
     * Flattens the source revision URL and the rights license fields into a new record alongside
     * the checksum.
     */
    fun provenance(): BookProvenance = BookProvenance(id, edition, title, author, source.revisionUrl, rights.license, rights.licenseUrl, attribution, textSha256)
}
