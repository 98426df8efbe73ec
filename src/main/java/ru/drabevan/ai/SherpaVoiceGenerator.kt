/*
 * Runs a sherpa-onnx offline VITS speech engine, loaded from one model directory, as a
 * VoiceGenerator. The engine is built once in the constructor. generate streams audio chunks to a
 * callback and returns the whole clip. close releases the native engine.
 */
package ru.drabevan.ai

import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig

import java.io.File

class SherpaVoiceGenerator(directory: String) : VoiceGenerator {
    private val root = File(directory)
    private val engine = OfflineTts(
        config = OfflineTtsConfig(
            model = OfflineTtsModelConfig(
                vits = OfflineTtsVitsModelConfig(
                    model = root.listFiles()?.firstOrNull { it.extension == "onnx" }?.absolutePath
                        ?: error("Офлайн-голос ещё не подготовлен"),
                    tokens = File(root, "tokens.txt").absolutePath,
                    dataDir = File(root, "espeak-ng-data").absolutePath,
                ),
                numThreads = 2,
                provider = "cpu",
            ),
            maxNumSentences = 1,
        ),
    )
    override val sampleRate: Int get() = engine.sampleRate()
    override fun generate(text: String, emit: (FloatArray) -> Boolean): VoiceAudio =
        engine.generateWithCallback(text, 0, 1.0f) { if (emit(it)) 1 else 0 }
            .let { VoiceAudio(it.samples, it.sampleRate) }
    override fun close() = engine.release()
}
