/*
 * Decoder steps used in order: feed samples, decode, read text, check the endpoint, reset or
 * finish.
 */
package ru.drabevan.ai

internal interface StreamingSpeechDecoder {
    fun accept(samples: FloatArray)

    fun decodeAvailable()

    fun text(): String

    fun endpoint(): Boolean

    fun reset()

    fun finish()
}
