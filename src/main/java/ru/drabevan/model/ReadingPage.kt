/*
 * Groups a page's paragraphs and derives its half-open word range from the first and last words.
 */
package ru.drabevan.model

data class ReadingPage(
    val index: Int,
    val paragraphs: List<ReadingParagraph>
) {
    val startWordIndex: Int get() = paragraphs.first().words.first().index
    val endWordIndex: Int get() = paragraphs.last().words.last().index + 1
    val wordCount: Int get() = endWordIndex - startWordIndex
}
