/*
 * Handle-based synthesis: a handle from create is passed to synthesize, cancel and close.
 */
package ru.drabevan.ai

internal interface QwenBackend {
    fun create(directory: ByteArray): Long
    fun synthesize(handle: Long, text: ByteArray, callback: QwenAudioCallback)
    fun cancel(handle: Long)
    fun close(handle: Long)
}
