/*
 * A text label at a grid cell that spans columns cells, two by default.
 */
package ru.drabevan.app

data class NotebookLabel(
    val text: String,
    val row: Int,
    val column: Int,
    val columns: Int = 2,
)
