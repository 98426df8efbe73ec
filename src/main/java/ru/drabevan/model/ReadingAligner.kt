package ru.drabevan.model

/**
 * Matches recognized speech against the words of a reading text and tracks
 * how far the reader has got.
 */
object ReadingAligner {
    /**
     * Hyphens, digits and Latin letters are dropped, so "кто-то" compares as "ктото".
     */
    fun normalize(word: String): String = word.lowercase()
        .replace('ё', 'е')
        .filter { it in 'а'..'я' }

    /**
     * Allows at most one hyphen, so "а-б-в" becomes "а-б" and "в".
     */
    fun words(text: String): List<String> = Regex("[А-Яа-яЁё]+(?:[-][А-Яа-яЁё]+)?")
        .findAll(text).map { it.value }.toList()

    fun contextForWord(text: String, word: String, wordIndex: Int? = null): String {
        val regex = Regex("[А-Яа-яЁё]+(?:[-][А-Яа-яЁё]+)?")
        val matches = regex.findAll(text).toList()
        val normalized = normalize(word)
        // The word at wordIndex is used only if it normalizes to the same word; otherwise the
        // first occurrence is used.
        val match = wordIndex?.let { matches.getOrNull(it)?.takeIf { m -> normalize(m.value) == normalized } }
            ?: matches.firstOrNull { normalize(it.value) == normalized }
            ?: return ""
        // For a match at position 0 the search finds nothing and returns -1, so start becomes 0.
        var start = text.lastIndexOfAny(charArrayOf('.', '!', '?', '…', '\n'), startIndex = match.range.first - 1) + 1

        var end = text.indexOfAny(charArrayOf('.', '!', '?', '…', '\n'), startIndex = match.range.last + 1)
            .let { index -> if (index >= 0 && text[index] != '\n') index + 1 else index.takeIf { it >= 0 } ?: text.length }
        return text.substring(start, end).trim().take(3_000)
    }

    fun alignPartial(text: String, heard: List<HeardWord>, start: Int): PartialReadingAlignment {
        val wordMatches = Regex("[А-Яа-яЁё]+(?:[-][А-Яа-яЁё]+)?").findAll(text).toList()
        val nextIndex = alignInternal(wordMatches.map { it.value }, heard, start, true).nextIndex
        // Index of the first word after the last sentence end among the confirmed words.
        var displayIndex = start
        var wordIndex = start
        while (wordIndex < nextIndex) {
            val wordEnd = wordMatches[wordIndex].range.last + 1
            wordIndex += 1
            val nextWordStart = wordMatches.getOrNull(wordIndex)?.range?.first ?: text.length
            val separatesSentence = text.substring(wordEnd, nextWordStart).any { it == '.' || it == '!' || it == '?' || it == '…' }
            if (separatesSentence) displayIndex = wordIndex
        }
        return PartialReadingAlignment(nextIndex, displayIndex)
    }

    fun align(expected: List<String>, heard: List<HeardWord>, start: Int): Alignment =
        alignInternal(expected, heard, start, false)

    // In strict mode the first unmatched or low-confidence heard word ends the alignment.
    private fun alignInternal(expected: List<String>, heard: List<HeardWord>, start: Int, strict: Boolean): Alignment {
        val misread = mutableListOf<String>()
        var index = start
        var heardIndex = 0
        var unresolved = false

        while (heardIndex < heard.size && index < expected.size) {
            val heardWord = heard[heardIndex]
            val expectedWord = normalize(expected[index])
            val spoken = normalize(heardWord.word)
            // Confidence counts only when the recognizer reports it.
            val lowConfidence = heardWord.confidenceAvailable && heardWord.confidence < 0.65f
            if (!lowConfidence) {
                if (spoken == expectedWord) {
                    index += 1
                    heardIndex += 1
                    // Only misreads since the last matched word are reported.
                    misread.clear()
                    unresolved = false
                    continue
                }
                // Recognition may split one written word into several heard
                // tokens. Accept at most five consecutive confident tokens only
                // when their concatenation is exactly the expected word.
                var combined = spoken
                var consumed = 1
                while (expectedWord.startsWith(combined) && combined != expectedWord) {
                    val nextIndex = heardIndex + consumed
                    if (nextIndex >= heard.size || consumed >= 5) break
                    val wordPart = heard[nextIndex]
                    if (wordPart.confidenceAvailable && wordPart.confidence < 0.65f) break
                    combined += normalize(wordPart.word)
                    consumed += 1
                }
                if (combined == expectedWord) {
                    index += 1
                    heardIndex += consumed
                    misread.clear()
                    unresolved = false
                    continue
                }
                // The heard tokens end with only a prefix of the expected word,
                // which may still be being spoken; stop without marking it.
                if (combined.isNotEmpty() && expectedWord.startsWith(combined) &&
                    heardIndex + consumed == heard.size && consumed < 5
                ) {
                    misread.clear()
                    unresolved = false
                    break
                }
                // A repeat of the previous expected word is skipped.
                if (index > 0 && spoken == normalize(expected[index - 1])) {
                    heardIndex += 1
                    continue
                }
                if (spoken.isNotEmpty()) misread.add(expected[index])
            }
            // Low-confidence words reach here directly: they are unresolved but never recorded as
            // misread.
            unresolved = true
            if (!strict) {
                heardIndex += 1
                continue
            }
            break
        }

        // consumedWords is the number of heard words processed.
        return Alignment(index, unresolved, suspected = misread.distinct(), consumedWords = heardIndex)
    }
}
