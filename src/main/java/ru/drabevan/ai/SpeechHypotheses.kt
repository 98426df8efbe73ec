package ru.drabevan.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.drabevan.model.HeardWord

/** Parses engine-specific payloads without letting their formats enter the type system. */
object SpeechHypotheses {

    /** Converts one Vosk final or partial JSON payload into an engine-neutral result. */
    fun vosk(raw: String, final: Boolean): SpeechResult {
        // Malformed JSON or a non-object payload throws; nothing here catches it.
        val json = Json.parseToJsonElement(raw).jsonObject
        val text = json[if (final) "text" else "partial"]?.jsonPrimitive?.content.orEmpty()
        // A missing or empty word array falls back to words cut from the text, without confidence.
        val heard = (json[if (final) "result" else "partial_result"] as? JsonArray)
            ?.takeIf { it.isNotEmpty() }
            ?.map { element ->
                val word = element.jsonObject
                // An out-of-range or non-numeric conf becomes 0 but keeps hasConf true, e.g. 1.3
                // gives 0 with hasConf.
                HeardWord(
                    word = word["word"]?.jsonPrimitive?.content.orEmpty(),
                    confidence = (word["conf"] as? JsonPrimitive)
                        ?.floatOrNull
                        ?.takeIf { it.isFinite() && it in 0f..1f }
                        ?: 0f,
                    confidenceAvailable = word["conf"] != null && word["conf"] !is JsonNull
                )
            }
            ?: unknownWords(text)
        return SpeechResult(text, heard, final)
    }

    /** Wraps sherpa-onnx text without fabricating per-word confidence. */
    fun sherpa(text: String, final: Boolean): SpeechResult =
        SpeechResult(text, unknownWords(text), final)

    /**
     * "don't stop-now 42!" yields "don't" and "stop-now"; one joiner per word, so
     * "jack-in-the-box" gives "jack-in" and "the-box".
     */
    private fun unknownWords(text: String): List<HeardWord> =
        // Keep apostrophe and hyphen joined words whole; digits, punctuation and symbols are skipped.
        Regex("[\\p{L}]+(?:[-’'][\\p{L}]+)?").findAll(text).map { match ->
            HeardWord(match.value, confidence = 0f, confidenceAvailable = false)
        }.toList()
}
