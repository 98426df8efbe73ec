/*
 * Phases of the vocabulary flow; VocabularyUiState derives its question and counts from it.
 */
package ru.drabevan.app

enum class VocabularyPhase {
    HOME,
    ASSESSMENT,
    PRACTICE,
    RESULT,
}
