/*
 * Filters, sorts and describes the library's book catalogue and the stories already saved on the
 * device. filterBooks applies every BookFilters condition, and libraryBooks sorts its result.
 * librarySavedBooks does the same for saved stories that carry a book, but it checks only level
 * and query. Text comparisons go through normalizedBookText, so sorting and search ignore case,
 * ё/е and extra whitespace. A catalogue book counts as downloaded only when a saved story has the
 * same id and its book equals the book's provenance.
 */
package ru.drabevan.app

import java.util.Locale
import kotlin.math.abs
import ru.drabevan.model.BookSummary
import ru.drabevan.model.ReadingAligner
import ru.drabevan.model.Story

fun filterBooks(books: List<BookSummary>, filters: BookFilters, saved: List<Story>): List<BookSummary> {
    val savedById = saved.associateBy(Story::id)
    // Elvis binds tighter than &&, so a null age passes as true and the other conditions still
    // apply; the query is searched in title, author, genres and categories.
    return books.filter { book -> filters.age?.let { it in book.ageMin..book.ageMax } ?: true && (filters.level == null || book.level == filters.level) && (filters.genre == null || filters.genre in book.genres) && (filters.category == null || filters.category in book.categories) && matchesBookQuery(filters.query, listOf(book.title, book.author) + book.genres + book.categories) && (!filters.downloadedOnly || savedById[book.storyId]?.book == book.provenance()) }
}

/**
 * Matching needs both the story id and the provenance, so a saved story with the same id from
 * another book is not returned.
 */
fun savedBook(book: BookSummary, stories: List<Story>): Story? = stories.firstOrNull { story -> story.id == book.storyId && story.book == book.provenance() }

fun libraryBooks(books: List<BookSummary>, filters: BookFilters, saved: List<Story>, readingLevel: Int): List<BookSummary> {
    val title = compareBy<BookSummary> { normalizedBookText(it.title) }
    val titleAndAuthor = title.thenBy { normalizedBookText(it.author) }.thenBy { it.storyId }
    val ordered = when (filters.sort) {
        BookSort.TITLE -> titleAndAuthor
        BookSort.AUTHOR -> compareBy<BookSummary> { normalizedBookText(it.author) }.then(titleAndAuthor)
        BookSort.SHORTEST -> compareBy<BookSummary> { it.wordCount }.then(titleAndAuthor)
        BookSort.LONGEST -> compareByDescending<BookSummary> { it.wordCount }.then(titleAndAuthor)
        // The reading level is clamped first, so 7 acts as 5. At level 3, books of levels 2 and 4
        // are both one step away, and level 2 comes first.
        BookSort.SUITABLE_LEVEL -> compareBy<BookSummary> { abs(it.level - readingLevel.coerceIn(1, 5)) }.thenBy { it.level }.then(titleAndAuthor)
    }
    return filterBooks(books, filters, saved).sortedWith(ordered)
}

fun canOpenBook(saved: Story?, downloadingId: String): Boolean = saved != null || downloadingId.isEmpty()

fun bookFilterSummary(filters: BookFilters): List<String> = listOf(filters.query.trim().takeIf { it.isNotEmpty() }?.let { "Поиск: $it" }, filters.age?.let { "Содержание для $it лет" }, filters.level?.let { "Навык чтения: уровень $it" }, filters.genre?.let { "Жанр: $it" }, filters.category?.let { "Тема: $it" }, filters.downloadedOnly.takeIf { it }?.let { "Только скачанные" }).filterNotNull()

fun librarySavedBooks(stories: List<Story>, filters: BookFilters, readingLevel: Int): List<Story> {
    // Saved stories are checked only against level and query, so any age, genre or category filter
    // yields an empty list.
    if (filters.age != null || filters.genre != null || filters.category != null) return emptyList()
    return stories.filter { story ->
        val narrated = story.book ?: return@filter false
        (filters.level == null || story.level == filters.level) && matchesBookQuery(filters.query, listOf(story.topic, narrated.author))
    }.let { saved ->
        val title = compareBy<Story> { normalizedBookText(it.topic) }
        val withAuthor = title.then(compareBy { normalizedBookText(it.book?.author.orEmpty()) })
        val base = withAuthor.thenBy { it.id }
        when (filters.sort) {
            BookSort.TITLE -> saved.sortedWith(base)
            BookSort.AUTHOR -> saved.sortedWith(compareBy<Story> { normalizedBookText(it.book?.author.orEmpty()) }.then(base))
            // Word counts are recomputed on every comparison rather than cached.
            BookSort.SHORTEST -> saved.sortedWith(compareBy<Story> { ReadingAligner.words(it.text).size }.then(base))
            BookSort.LONGEST -> saved.sortedWith(compareByDescending<Story> { ReadingAligner.words(it.text).size }.then(base))
            BookSort.SUITABLE_LEVEL -> saved.sortedWith(compareBy<Story> { abs(it.level - readingLevel.coerceIn(1, 5)) }.thenBy { it.level }.then(base))
        }
    }
}

/**
 * For example, "  Ёжик   В ТУМАНЕ " becomes "ежик в тумане".
 */
internal fun normalizedBookText(text: String): String = text.trim().lowercase(Locale.ROOT).replace('ё', 'е').replace(Regex("\\s+"), " ")

private fun matchesBookQuery(query: String, fields: List<String>): Boolean {
    val normalizedQuery = normalizedBookText(query)
    if (normalizedQuery.isEmpty()) return true
    val searchable = fields.joinToString(" ", transform = ::normalizedBookText)
    // Each query word must appear as a substring, so "ежик" also matches "ежики". Query words
    // contain no spaces, so a match cannot span two fields.
    return normalizedQuery.split(' ').all { it in searchable }
}
