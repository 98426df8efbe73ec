/*
 * Book filter and sort choices; every field has a default, sorting by SUITABLE_LEVEL.
 */
package ru.drabevan.app

data class BookFilters(
    val age: Int? = null,
    val level: Int? = null,
    val genre: String? = null,
    val category: String? = null,
    val downloadedOnly: Boolean = false,
    val query: String = "",
    val sort: BookSort = BookSort.SUITABLE_LEVEL,
)
