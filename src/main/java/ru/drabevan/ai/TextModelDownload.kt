/*
 * Serializable record of one model download's status, byte counts, error text and work id; the
 * defaults describe a not-installed model.
 */
package ru.drabevan.ai

import kotlinx.serialization.Serializable

@Serializable
data class TextModelDownload(
    val id: String,
    val status: TextModelDownloadStatus = TextModelDownloadStatus.NOT_INSTALLED,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val error: String = "",
    val workId: String = "",
)
