/*
 * Pairs a cell id with the row and column it occupies.
 */
package ru.drabevan.app

data class NotebookSlot(val cellId: String, val row: Int, val column: Int)
