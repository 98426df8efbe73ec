package ru.drabevan.model

/**
 * A block of consecutive words. paginate never returns one with no words.
 */
data class ReadingParagraph(
    val words: List<ReadingWord>,
    // Блок продолжает предыдущую часть того же абзаца.
    val continuesParagraph: Boolean = false
)
