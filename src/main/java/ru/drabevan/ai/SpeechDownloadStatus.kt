package ru.drabevan.ai

import kotlinx.serialization.Serializable

/** Download lifecycle of a speech model. */
@Serializable
enum class SpeechDownloadStatus {
    /**
     * Serialized by constant name, so renaming a constant breaks stored values.
     */
    NOT_INSTALLED,
    QUEUED,
    DOWNLOADING,
    VERIFYING,
    PAUSED,
    INSTALLED,
    FAILED
}
