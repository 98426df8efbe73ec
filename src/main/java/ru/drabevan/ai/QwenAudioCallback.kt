/*
 * Receives synthesized sample chunks and reports cancellation to the synthesizer.
 */
package ru.drabevan.ai

internal interface QwenAudioCallback { fun isCancelled(): Boolean; fun onAudio(samples: FloatArray): Boolean }
