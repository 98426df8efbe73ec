package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Правовой статус книги (статус/лицензия/дисклеймер).
 */
@Serializable
data class BookRights(
    val status: String,
    val license: String,
    val licenseUrl: String,
    val notice: String,
)
