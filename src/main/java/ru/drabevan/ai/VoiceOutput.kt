/*
 * Audio sink contract: start, write float sample chunks, suspend in drain, stop, close.
 */
package ru.drabevan.ai

interface VoiceOutput : AutoCloseable {
    fun start()

    fun write(samples: FloatArray): Boolean

    suspend fun drain()

    fun stop()
}
