/*
 * Serializable holder pairing a Story with a BookSummary in one payload.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import ru.drabevan.model.BookSummary
import ru.drabevan.model.Story

@Serializable
data class BookSaveResponse(val story: Story, val book: BookSummary)
