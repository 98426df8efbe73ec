/*
 * Stand-in for the native Qwen3-TTS layer (JNI library) that cannot be had. It opens a voice
 * directory only when talker.gguf and codec.gguf are there, and turns the text into 24 kHz audio:
 * a 50 ms tone per letter, pitched by the letter, and a short pause after each word, handed to the
 * callback word by word until the callback or cancel() stops it.
 */
package ru.drabevan.ai

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.sin

internal object NativeQwenTts {
    private val cancelled = ConcurrentHashMap<Long, AtomicBoolean>()
    private val handles = AtomicLong()

    fun create(directory: ByteArray): Long {
        val root = File(directory.toString(Charsets.UTF_8))
        if (!File(root, "talker.gguf").isFile || !File(root, "codec.gguf").isFile) return 0L
        return handles.incrementAndGet().also { cancelled[it] = AtomicBoolean() }
    }

    fun synthesize(handle: Long, text: ByteArray, callback: QwenAudioCallback) {
        val stop = cancelled[handle] ?: error("Голос не открыт")
        stop.set(false)
        for (word in text.toString(Charsets.UTF_8).split(Regex("\\s+")).filter(String::isNotEmpty)) {
            if (stop.get() || callback.isCancelled()) return
            val audio = FloatArray(word.length * 1_200 + 2_400) { i ->
                if (i >= word.length * 1_200) 0f
                else 0.2f * sin(2 * PI * (160 + word[i / 1_200].code % 40 * 12) * i / 24_000).toFloat()
            }
            if (!callback.onAudio(audio)) return
        }
    }

    fun cancel(handle: Long) {
        cancelled[handle]?.set(true)
    }

    fun close(handle: Long) {
        cancelled.remove(handle)
    }
}
