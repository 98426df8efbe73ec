/*
 * Immutable state for the book library screen; BookItem hands its downloadingId to every book card
 * it renders.
 */
package ru.drabevan.app

import ru.drabevan.model.BookCatalog

data class BookLibraryUiState(
  val shelf: ReadingShelf = ReadingShelf.BOOKS,
  val catalog: BookCatalog? = null,
  val filters: BookFilters = BookFilters(),
  val loading: Boolean = false,
  val cached: Boolean = false,
  val error: String = "",
  val downloadingId: String = "",
  val downloadError: String = "",
)
