/*
 * Lists the two reading shelves: books and stories.
 */
package ru.drabevan.app

enum class ReadingShelf { BOOKS, STORIES }
