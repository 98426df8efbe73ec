/*
 * Lists the serializable states that a model download record can take.
 */
package ru.drabevan.ai

import kotlinx.serialization.Serializable

@Serializable
enum class TextModelDownloadStatus {
    NOT_INSTALLED,
    QUEUED,
    DOWNLOADING,
    VERIFYING,
    PAUSED,
    INSTALLED,
    FAILED,
}
