package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Происхождение текста книги: редакция, источник, лицензия, атрибуция и SHA-256 текста.
 */
@Serializable
data class BookProvenance(
    val bookId: String,
    val edition: String,
    val title: String,
    val author: String,
    val sourceUrl: String,
    val license: String,
    val licenseUrl: String,
    val attribution: String,
    val textSha256: String,
)
