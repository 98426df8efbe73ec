/*
 * Turns chunks of PCM floats into speech results; finish gives an optional last result, and the
 * callback overload forwards each listed result.
 */
package ru.drabevan.ai

interface SpeechPcmProcessor {
    fun accept(samples: FloatArray): List<SpeechResult>

    fun accept(
        samples: FloatArray,
        deliver: (SpeechResult) -> Unit,
    ) {
        accept(samples).forEach(deliver)
    }

    fun finish(): SpeechResult?
}
