/*
 * Serializable download state for one speech model; the defaults describe a model that is not
 * installed, with zero progress and empty strings.
 */
package ru.drabevan.ai

import kotlinx.serialization.Serializable

@Serializable
data class SpeechModelDownload(
    val id: String,
    val status: SpeechDownloadStatus = SpeechDownloadStatus.NOT_INSTALLED,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val error: String = "",
    val workId: String = ""
)
