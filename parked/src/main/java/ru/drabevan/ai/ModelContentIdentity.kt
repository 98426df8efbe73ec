package ru.drabevan.ai

/**
 * As a data class, two identities are equal only when all six fields match.
 */
private data class ModelContentIdentity(
    val id: String,
    val fileName: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val quantization: String,
)
