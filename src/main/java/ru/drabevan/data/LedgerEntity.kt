package ru.drabevan.data

/**
 * familyId falls back to "local" when a caller does not supply one.
 */
data class LedgerEntity(
    val id: String,
    val childId: String,
    val delta: Long,
    val label: String,
    val created: Long,
    val familyId: String = "local",
)
