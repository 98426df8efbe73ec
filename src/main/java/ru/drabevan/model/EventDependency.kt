/*
 * Holds a before string and an after string as a serializable value pair.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class EventDependency(
    val before: String,
    val after: String,
)
