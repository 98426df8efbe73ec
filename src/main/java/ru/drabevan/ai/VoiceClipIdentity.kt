/*
 * Value-equal bundle of engine, model, reference, seed and normalizer, with defaults.
 */
package ru.drabevan.ai

data class VoiceClipIdentity(
    val engine: String,
    val model: String,
    val reference: String,
    val seed: Long = 471,
    val normalizer: String = "nfc-acute-soft-v1",
)
