/*
 * Immutable snapshot of the reading screen's state; every field has a default, so ReadingUiState()
 * alone describes a screen with no story.
 */
package ru.drabevan.app

import ru.drabevan.model.Story

/**
 * As a data class, changes are made with copy(), naming only the fields that differ.
 */
data class ReadingUiState(
    val story: Story? = null,
    val pageIndex: Int = 0,
    val followReading: Boolean = true,
    val listening: Boolean = false,
    val preparing: Boolean = false,
    val audioLevel: Float = 0f,
    val listeningError: String = "",
    val readingPaused: Boolean = false,
    val heard: String = "",
    val feedback: String = "",
    val helpCount: Int = 0,
    val word: String = "",
    val definition: String = "",
    val defining: Boolean = false,
    val syllables: Boolean = false,
    val stress: Boolean = false,
    val speaking: Boolean = false,
    val previewPosition: Int = 0
)
