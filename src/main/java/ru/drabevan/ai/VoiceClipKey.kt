/*
 * Value key for a voice clip; data-class equality compares every field.
 */
package ru.drabevan.ai

data class VoiceClipKey(
    val engine: String,
    val model: String,
    val reference: String,
    val text: String,
    val seed: Long = 471,
    val normalizer: String = "nfc-acute-soft-v1",
)
