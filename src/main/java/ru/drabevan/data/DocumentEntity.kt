package ru.drabevan.data

/**
 * familyId is "local" whenever the caller leaves it out.
 */
data class DocumentEntity(
    val id: String,
    val kind: String,
    val childId: String,
    val payload: String,
    val familyId: String = "local",
)
