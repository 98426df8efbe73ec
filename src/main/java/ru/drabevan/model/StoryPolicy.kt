/*
 * Sets the word, sentence and paragraph limits for generated stories and checks stories against
 * them. Limits come from a reading level, clamped to 1..5, or from a requested page count.
 * validGeneratedStory first calls TextRules.validStory and then applies its own checks. It uses
 * proseWord both for word counts and for the fingerprints that catch repeated text.
 */
package ru.drabevan.model

import java.text.Normalizer
import java.util.Locale

object StoryPolicy {
    const val MAX_PAGES = 20
    const val MAX_TEXT_LENGTH = 40000

    private const val sentenceTolerancePercent = 25

    fun targetWords(level: Int, requestedPages: Int? = null): Int =
        if (requestedPages != null) {
            require(requestedPages in 1..MAX_PAGES)
            // Each page counts as 90 words, so 4 pages gives 360.
            requestedPages * 90
        } else when (level.coerceIn(1, 5)) {
            1 -> 220
            2 -> 260
            3 -> 300
            4 -> 340
            else -> 380
        }

    fun minimumWords(level: Int, requestedPages: Int? = null): Int {
        val target = targetWords(level, requestedPages)
        // Level mode rounds down (level 3: 300 gives 240), while page mode rounds up (3 pages:
        // (270*75+99)/100 = 203).
        return if (requestedPages == null) {
            target * 80 / 100
        } else {
            (target * 75 + 99) / 100
        }
    }

    fun maximumWords(level: Int, requestedPages: Int? = null): Int =
        targetWords(level, requestedPages) * 125 / 100

    fun sentenceGuide(level: Int): Int = when (level.coerceIn(1, 5)) {
        1 -> 8
        2 -> 10
        3 -> 12
        4 -> 15
        else -> 18
    }

    private fun upperSentenceGuide(level: Int): Int =
        sentenceGuide(level) + 3

    /**
     * Adds 25% to the upper guide and rounds up, so level 5 gives (21*125+99)/100 = 27.
     */
    fun sentenceLimit(level: Int): Int =
        (upperSentenceGuide(level) * (100 + sentenceTolerancePercent) + 99) / 100

    /**
     * Splits on blank lines, which may contain whitespace or CRLF endings, then trims and drops
     * empty pieces.
     */
    fun paragraphs(text: String): List<String> =
        text.split(Regex("\\r?\\n\\s*\\r?\\n"))
            .map { it.trim() }
            .filter { it.isNotBlank() }

    private fun wordCount(text: String): Int = proseWord.findAll(text).count()

    /**
     * NFKC normalisation and Russian lowercasing mean that differences in case, punctuation and
     * spacing do not hide a repeat.
     */
    private fun fingerprint(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC)
            .lowercase(Locale.forLanguageTag("ru"))
            .let { proseWord.findAll(it).joinToString(" ") { match -> match.value } }

    fun validGeneratedStory(
        text: String,
        level: Int,
        requestedPages: Int? = null,
    ): Boolean {
        if (!TextRules.validStory(text, level, maximumWords(level, requestedPages))) return false
        val words = wordCount(text)
        if (words !in minimumWords(level, requestedPages)..maximumWords(level, requestedPages)) {
            return false
        }
        // The story must end with sentence punctuation, optionally followed by closing quotes or brackets.
        val finishedSentence = Regex("[.!?…][»”\"')\\]]*$")
        if (!finishedSentence.containsMatchIn(text.trim())) return false
        val paragraphs = paragraphs(text)
        // A one-page story needs only two paragraphs of five or more words; other requests need
        // three.
        val minimumParagraphs = if (requestedPages == 1) 2 else 3
        if (paragraphs.count { wordCount(it) >= 5 } < minimumParagraphs) return false
        val seenParagraphs = mutableSetOf<String>()
        for (paragraph in paragraphs) {
            val print = fingerprint(paragraph)
            // Paragraphs shorter than 15 words are still recorded, so a later long copy of one
            // still fails.
            if (wordCount(paragraph) >= 15 && print in seenParagraphs) return false
            seenParagraphs.add(print)
        }
        val sentenceCounts = mutableMapOf<String, Int>()
        // Over-long sentences fail at any length; a fingerprint seen a third time fails.
        for (sentence in text.split(Regex("[.!?…]+"))) {
            val sentenceWords = wordCount(sentence)
            if (sentenceWords > sentenceLimit(level)) return false
            if (sentenceWords < 5) continue
            val print = fingerprint(sentence)
            val count = (sentenceCounts[print] ?: 0) + 1
            if (count >= 3) return false
            sentenceCounts[print] = count
        }
        return true
    }

    /**
     * A hyphen or apostrophe joins letters or digits into one word.
     */
    private val proseWord =
        Regex("[\\p{L}\\p{N}]+(?:[-’'][\\p{L}\\p{N}]+)*")
}
