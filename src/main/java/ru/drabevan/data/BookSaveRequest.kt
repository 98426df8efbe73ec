/*
 * Serializable payload holding only a child identifier string.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class BookSaveRequest(val childId: String)
