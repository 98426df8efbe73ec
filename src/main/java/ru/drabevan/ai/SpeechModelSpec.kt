package ru.drabevan.ai

import kotlinx.serialization.Serializable

/**
 * Files and bundled may be omitted from serialized input; with no files listed, bytes is zero.
 */
@Serializable
data class SpeechModelSpec(
    val id: String,
    val title: String,
    val engineLabel: String,
    val summary: String,
    val limitations: List<String>,
    val license: String,
    val sourceUrl: String,
    val revision: String,
    val files: List<SpeechModelFile> = emptyList(),
    val bundled: Boolean = false,
) {
    // Total size of all model files; computed on each access and not serialized.
    val bytes: Long
        get() = files.sumOf { it.bytes }
}
