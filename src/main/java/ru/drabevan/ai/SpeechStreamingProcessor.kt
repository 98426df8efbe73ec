/*
 * Wraps a streaming decoder so that each PCM chunk yields at most one result. When the decoder
 * reports an endpoint, the chunk yields a final hypothesis; otherwise it yields a partial only if
 * the text changed. Partials and the final of one segment share an id, which advances at each
 * endpoint. finish runs once, and accept after it fails its check.
 */
package ru.drabevan.ai

internal class SpeechStreamingProcessor(
    private val decoder: StreamingSpeechDecoder,
) : SpeechPcmProcessor {
    private var segmentId = 0L
    private var lastPartial = ""
    private var finished = false

    override fun accept(samples: FloatArray): List<SpeechResult> {
        check(!finished)
        decoder.accept(samples)
        decoder.decodeAvailable()
        val text = decoder.text().trim()
        if (decoder.endpoint()) {
            decoder.reset()
            lastPartial = ""
            // Post-increment keeps the current id for this final; the id advances even when the
            // text is blank and nothing is reported.
            val currentSegment = segmentId++
            if (text.isBlank()) return emptyList()
            return listOf(SpeechHypotheses.sherpa(text, final = true).copy(segmentId = currentSegment))
        }
        // Only report a partial hypothesis when it changed since the last one.
        if (text.isNotBlank() && text != lastPartial) {
            lastPartial = text
            return listOf(SpeechHypotheses.sherpa(text, final = false).copy(segmentId = segmentId))
        }
        return emptyList()
    }

    override fun finish(): SpeechResult? {
        if (finished) return null
        finished = true
        decoder.finish()
        decoder.decodeAvailable()
        val text = decoder.text().trim().ifEmpty { null } ?: return null
        return SpeechHypotheses.sherpa(text, final = true).copy(segmentId = segmentId)
    }
}
