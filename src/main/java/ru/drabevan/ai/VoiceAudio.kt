/*
 * Holds audio as float samples together with their sample rate.
 */
package ru.drabevan.ai

data class VoiceAudio(
    val samples: FloatArray,
    val sampleRate: Int,
)
