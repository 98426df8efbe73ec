package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Состояние доказательства для одной игры.
 */
@Serializable
enum class LearningCompletionState {
    /**
     * Serialized by entry name, so renaming an entry breaks already stored values.
     */
    EDITING,
    PERSISTED_LOCAL,
    PENDING_SERVER,
    CONFIRMED,
    REJECTED
}
