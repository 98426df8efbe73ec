/*
 * A horizontal rule on one row across a half-open column range.
 */
package ru.drabevan.app

data class NotebookRule(
    val row: Int,
    val firstColumn: Int,
    val lastColumnExclusive: Int,
)
