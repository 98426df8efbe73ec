/*
 * Sort orders for the book list, each carrying a display label.
 */
package ru.drabevan.app

enum class BookSort(val label: String) {
  SUITABLE_LEVEL("По подходящему уровню"),
  TITLE("По названию"),
  AUTHOR("По автору"),
  SHORTEST("Сначала короче"),
  LONGEST("Сначала длиннее"),
}
