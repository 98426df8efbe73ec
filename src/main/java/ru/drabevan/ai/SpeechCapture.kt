/*
 * Reads microphone PCM into a SpeechPcmProcessor until stopped, reporting loudness and
 * intermediate results along the way. A graceful stop returns the processor's final result;
 * otherwise the function returns null.
 */
package ru.drabevan.ai

import kotlin.math.sqrt

fun captureSpeech(
    processor: SpeechPcmProcessor,
    read: (ShortArray) -> Int,
    stopped: () -> Boolean,
    graceful: () -> Boolean,
    onResult: (SpeechResult) -> Unit,
    onAudioLevel: (Float) -> Unit = {},
): SpeechResult? {
    val pcm = ShortArray(1600)
    while (!stopped()) {
        val read = read(pcm)
        // After a stop, a graceful stop still processes this last read if it returned samples.
        if (stopped() && (!graceful() || read <= 0)) break
        check(read in 1..pcm.size) { "Не удалось прочитать звук микрофона" }
        // Dividing by 32768 maps 16-bit values into the range -1 to just under 1.
        val samples = FloatArray(read) { pcm[it] / 32768f }
        if (!stopped()) {
            val rms = sqrt(samples.sumOf { it.toDouble() * it } / read.toDouble()).toFloat().coerceIn(0f, 1f)
            onAudioLevel(rms)
        }
        // Results produced after a stop are dropped.
        processor.accept(samples).forEach { result -> if (!stopped()) onResult(result) }
    }
    return if (graceful()) processor.finish() else null
}
