/*
 * Serializable entry for one model file, giving its name, URL, byte size and SHA-256 digest.
 */
package ru.drabevan.ai

import kotlinx.serialization.Serializable

@Serializable
data class SpeechModelFile(
    val fileName: String,
    val url: String,
    val bytes: Long,
    val sha256: String
)
