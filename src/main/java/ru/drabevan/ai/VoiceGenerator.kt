/*
 * Streaming speech-synthesis contract; the default warmup, cancel and shouldContinue overloads do
 * nothing extra, ignoring shouldContinue and delegating to the plain variants.
 */
package ru.drabevan.ai

interface VoiceGenerator : AutoCloseable {
    val sampleRate: Int

    fun warmup() = Unit

    fun warmup(shouldContinue: () -> Boolean) = warmup()

    fun generate(text: String, emit: (FloatArray) -> Boolean): VoiceAudio

    fun generate(text: String, shouldContinue: () -> Boolean, emit: (FloatArray) -> Boolean) = generate(text, emit)

    fun cancel() = Unit
}
