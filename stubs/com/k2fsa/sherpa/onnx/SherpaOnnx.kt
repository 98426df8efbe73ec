/*
 * Stand-in for sherpa-onnx (com.k2fsa.sherpa.onnx, native; not served by Maven Central): only the
 * members Lumi calls. The recognizer is a device stand-in: for audio that carries sound it returns
 * the words that the run or test says were spoken, in the system property `lumi.speech.spoken`.
 * The Vad reports speech probability from the frame's loudness; the TTS turns each letter into a
 * short tone. Model files must exist, as the native engine requires; they are not read.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

private fun requireFile(path: String) = require(File(path).isFile) { "Нет файла модели: $path" }

private fun loudness(samples: FloatArray): Float =
    if (samples.isEmpty()) 0f else sqrt(samples.sumOf { it.toDouble() * it } / samples.size).toFloat()

class FeatureConfig(val sampleRate: Int, val featureDim: Int, val dither: Float)
class OfflineNemoEncDecCtcModelConfig(val model: String)
class OfflineModelConfig(val nemo: OfflineNemoEncDecCtcModelConfig, val tokens: String, val numThreads: Int, val debug: Boolean, val provider: String)
class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig)
class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var text = ""
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { this.samples += samples }
    fun release() = Unit
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    init {
        requireFile(config.modelConfig.nemo.model)
        requireFile(config.modelConfig.tokens)
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        stream.text = if (loudness(stream.samples) >= 0.01f) System.getProperty("lumi.speech.spoken").orEmpty() else ""
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)
    fun release() = Unit
}

class SileroVadModelConfig(val model: String, val windowSize: Int)
class VadModelConfig(val sileroVadModelConfig: SileroVadModelConfig, val sampleRate: Int, val numThreads: Int, val provider: String)

class Vad(val config: VadModelConfig) {
    init { requireFile(config.sileroVadModelConfig.model) }

    /** Speech probability of one frame: full at a loudness (RMS) of 0.05, none in silence. */
    fun compute(samples: FloatArray): Float = (loudness(samples) / 0.05f).coerceIn(0f, 1f)
    fun release() = Unit
}

class OfflineTtsVitsModelConfig(val model: String, val tokens: String, val dataDir: String)
class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig, val numThreads: Int, val provider: String)
class OfflineTtsConfig(val model: OfflineTtsModelConfig, val maxNumSentences: Int)
class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(val config: OfflineTtsConfig) {
    init { requireFile(config.model.vits.model) }

    fun sampleRate() = 22_050

    /** One 60 ms tone per letter, handed over word by word; the callback returns 0 to stop. */
    fun generateWithCallback(text: String, sid: Int, speed: Float, callback: (FloatArray) -> Int): GeneratedAudio {
        var all = FloatArray(0)
        for (word in text.split(Regex("\\s+")).filter(String::isNotEmpty)) {
            val step = (1_323 / speed).toInt()
            val chunk = FloatArray(step * word.length) { i ->
                0.2f * sin(2 * PI * (160 + word[i / step].code % 40 * 12) * i / sampleRate()).toFloat()
            }
            all += chunk
            if (callback(chunk) == 0) break
        }
        return GeneratedAudio(all, sampleRate())
    }

    fun release() = Unit
}
