package ru.drabevan.app

/**
 * One handler per user action; only answer receives a value, an option id or null for "not yet".
 */
data class VocabularyCallbacks(
    val startAssessment: () -> Unit,
    val startPractice: () -> Unit,
    val answer: (String?) -> Unit,
    val next: () -> Unit,
    val retry: () -> Unit,
    val back: () -> Unit,
)
