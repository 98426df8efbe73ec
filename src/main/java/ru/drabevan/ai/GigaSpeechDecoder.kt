/*
 * Turns whole 16 kHz float waveforms into text with a sherpa-onnx offline recognizer, built from
 * the NeMo CTC int8 model and the token list in the given directory and run on four CPU threads.
 * Each recognize call creates and frees its own stream, and close frees the recognizer, after
 * which recognize must not be called.
 */
package ru.drabevan.ai

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import java.io.File

class GigaSpeechDecoder(directory: String) : AutoCloseable {
    private val recognizer = OfflineRecognizer(
        config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16_000, featureDim = 64, dither = 0.0f),
            modelConfig = OfflineModelConfig(
                nemo = OfflineNemoEncDecCtcModelConfig(model = File(directory, "model.int8.onnx").absolutePath),
                tokens = File(directory, "tokens.txt").absolutePath,
                numThreads = 4,
                debug = false,
                provider = "cpu",
            ),
        ),
    )

    /**
     * The sample rate passed to acceptWaveform matches featConfig; the stream is released in
     * finally even when decoding throws.
     */
    fun recognize(samples: FloatArray): String {
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, 16_000)
            recognizer.decode(stream)
            return recognizer.getResult(stream).text
        } finally {
            stream.release()
        }
    }

    override fun close() = recognizer.release()
}
