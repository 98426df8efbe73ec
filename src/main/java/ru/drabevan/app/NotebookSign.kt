/*
 * Holds a piece of text placed at a row, with column defaulting to zero.
 */
package ru.drabevan.app

data class NotebookSign(
    val text: String,
    val row: Int,
    val column: Int = 0,
)
