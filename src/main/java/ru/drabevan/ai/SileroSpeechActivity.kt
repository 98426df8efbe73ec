/*
 * Detects speech in 16 kHz audio with a Silero model in 512-sample windows, one native thread.
 * SpeechVoiceWindows splits the chunks and scores them with the detector's compute. close frees
 * the detector.
 */
package ru.drabevan.ai

import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

class SileroSpeechActivity(path: String) : AutoCloseable {
    private val detector = Vad(config = VadModelConfig(
        sileroVadModelConfig = SileroVadModelConfig(
            model = path,
            windowSize = 512,
        ),
        sampleRate = 16000,
        numThreads = 1,
        provider = "cpu",
    ))
    private val windows = SpeechVoiceWindows(detector::compute)

    fun voiced(samples: FloatArray): Boolean = windows.voiced(samples)

    override fun close() = detector.release()
}
