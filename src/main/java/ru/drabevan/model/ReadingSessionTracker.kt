/*
 * Tracks how far a reader has got through a text by matching streamed speech-recognition results
 * against the expected words. Each call to accept brings a segment id and the words heard so far.
 * A newer segment resets the per-segment state. Growing results are scanned only where they grew,
 * and revised results are rescanned from the segment's start. scan walks tokens against the
 * normalized words and holds partial fragments, so one word may span several tokens. The confirmed
 * index never moves back, and progress reports it with the word to repeat.
 */
package ru.drabevan.model

class ReadingSessionTracker(text: String, start: Int = 0) {
    private data class Token(val word: String, val usable: Boolean)
    private data class Scan(
        val index: Int,
        val fragments: List<Token>,
        val needsRepeat: Boolean
    )

    private val expected = ReadingAligner.words(text)
    private val normalized = expected.map(ReadingAligner::normalize)
    /**
     * Clamped to the text, so a start of -3 becomes 0 and a start past the end becomes
     * expected.size, which marks the text as finished.
     */
    private var confirmed = start.coerceIn(0, expected.size)
    private var segment: Long? = null
    /**
     * Confirmed index when the current segment began; a rescan after a revision starts here.
     */
    private var segmentStart = confirmed
    private var withheld = emptyList<Token>()
    /**
     * Fragments carried into the current segment, reused when the segment is rescanned from
     * segmentStart.
     */
    private var segmentWithheld = emptyList<Token>()
    /**
     * Tokens already taken in for the current segment; each new result is compared with them to
     * find the part that was appended.
     */
    private var observed = emptyList<Token>()
    private var needsRepeat = false
    private var conflictingRevision = false
    private var closed = false

    fun accept(
        segmentId: Long,
        words: List<HeardWord>,
        final: Boolean
    ): ReadingSessionProgress {
        val current = segment
        // A result from an older segment, or a further result after this segment's final one,
        // leaves state untouched.
        if (current != null && (segmentId < current || segmentId == current && closed)) {
            return progress()
        }
        if (current == null || segmentId > current) {
            segment = segmentId
            closed = false
            segmentStart = confirmed
            // Fragments carry over to a new segment only when no repeat is pending and the last
            // revision did not conflict.
            val carried = if (needsRepeat || conflictingRevision) {
                emptyList()
            } else {
                withheld
            }
            segmentWithheld = carried
            withheld = carried
            observed = emptyList()
            conflictingRevision = false
        }
        // A word reported without a confidence is always usable; any other word needs a confidence
        // of at least 0.65.
        val tokens = words.map {
            Token(
                word = ReadingAligner.normalize(it.word),
                usable = !it.confidenceAvailable || it.confidence >= CONFIDENCE_REQUIRED
            )
        }
        // A shorter result that is only a prefix of what was already seen changes nothing.
        when {
            tokens.size >= observed.size || observed.take(tokens.size) != tokens ->
                if (
                    tokens.size >= observed.size &&
                    tokens.take(observed.size) == observed
                ) {
                    // Only the tokens after the observed prefix are scanned, continuing from the
                    // current index and the held fragments.
                    val scan = scan(confirmed, withheld, tokens.drop(observed.size), needsRepeat)
                    confirmed = scan.index
                    withheld = scan.fragments
                    needsRepeat = scan.needsRepeat
                    if (tokens.size > observed.size && !scan.needsRepeat) {
                        conflictingRevision = false
                    }
                    observed = tokens
                } else {
                    // The recognizer revised earlier words: rescan the whole segment.
                    val recovery = scan(segmentStart, segmentWithheld, tokens, false)
                    // A rescan that reaches less far than what is already confirmed is not
                    // adopted: progress stays put and the reader is asked to repeat the current
                    // word.
                    if (recovery.index >= confirmed) {
                        confirmed = recovery.index
                        withheld = recovery.fragments
                        needsRepeat = recovery.needsRepeat
                        conflictingRevision = false
                    } else {
                        withheld = emptyList()
                        needsRepeat = true
                        conflictingRevision = true
                    }
                    observed = tokens
                }
        }
        if (final) closed = true
        return progress()
    }

    private fun progress() = ReadingSessionProgress(
        confirmed,
        needsRepeat && confirmed < expected.size,
        if (needsRepeat) {
            // The word to repeat is the next unconfirmed one; at the end of the text there is
            // none, so the list is empty.
            listOfNotNull(expected.getOrNull(confirmed))
        } else {
            emptyList()
        }
    )

    // Matches heard tokens against the expected words, allowing a word to be split across several tokens.
    private fun scan(
        start: Int,
        pending: List<Token>,
        tokens: List<Token>,
        alreadyRepeat: Boolean
    ): Scan {
        var next = start
        var held = pending
        var repeat = alreadyRepeat
        for (token in tokens) {
            // Once every word is matched, the remaining tokens are ignored and no repeat is asked
            // for.
            if (next == expected.size) return Scan(next, emptyList(), false)
            if (!token.usable || token.word.isEmpty()) {
                return Scan(next, emptyList(), true)
            }
            val target = normalized[next]
            when {
                token.word == target -> {
                    held = emptyList()
                    next++
                    repeat = false
                }
                // Example: for the target "sunflower", held "sun" and "flow" plus the token "er"
                // join to "sunflower", so the word is confirmed; the size check caps one word at
                // five tokens.
                held.isNotEmpty() &&
                    held.size < MAX_SPLIT_TOKENS &&
                    held.joinToString("") { it.word } + token.word == target -> {
                    held = emptyList()
                    next++
                    repeat = false
                }
                // A token that extends a prefix of the target is held until the word completes,
                // with at most four tokens held.
                held.size < MAX_SPLIT_TOKENS - 1 &&
                    target.startsWith(held.joinToString("") { it.word } + token.word) -> {
                    held = held + token
                    repeat = false
                }
                // With nothing held, a repeat of the word just confirmed is skipped and does not
                // count as a mismatch.
                held.isEmpty() &&
                    next > 0 &&
                    token.word == normalized[next - 1] -> Unit
                // A token that begins the target but does not continue the held fragments replaces
                // them as a fresh start.
                held.isNotEmpty() &&
                    target.startsWith(token.word) &&
                    !target.startsWith(held.joinToString("") { it.word } + token.word) -> {
                    held = listOf(token)
                    repeat = false
                }
                else -> return Scan(next, emptyList(), true)
            }
        }
        // Fragments left at the end are returned, so the next result can finish a split word.
        return Scan(next, held, repeat)
    }

    private companion object {
        const val CONFIDENCE_REQUIRED = 0.65f
        const val MAX_SPLIT_TOKENS = 5
    }
}
