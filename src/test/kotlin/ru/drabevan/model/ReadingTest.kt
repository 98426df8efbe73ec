/*
 * Covers reading-aloud tracking: splitting and normalising Russian words, aligning recognised
 * speech to expected words, finding a word's sentence, following a whole text across recogniser
 * results and segments, and splitting a text into pages. ReadingSessionTracker keeps the highest
 * confirmed word index between calls. Each accept call receives a segment number, the words heard
 * so far in that segment, and whether the segment is final.
 */
package ru.drabevan.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadingTest {
    private val text = "Мама мыла раму. Папа читал."
    private val expected = listOf("Мама", "мыла", "раму")

    /**
     * Splits on single spaces and gives every word the same confidence.
     */
    private fun heard(words: String, confidence: Float = 1f) = words.split(" ").map { HeardWord(it, confidence) }

    private fun align(words: String) = ReadingAligner.align(expected, heard(words), 0)

    @Test
    fun wordsKeepOneHyphenAndNormalizeDropsNonCyrillic() {
        // Only the first hyphen joins a word, so "а-б-в" becomes "а-б" and "в"; digits, Latin
        // words and punctuation are dropped. Normalising lowercases, turns ё into е, and removes
        // non-Cyrillic characters, the hyphen included.
        assertEquals(
            listOf("Кто-то", "ёлку-то", "нашёл", "а-б", "в"),
            ReadingAligner.words("Кто-то ёлку-то нашёл, 42 dog а-б-в."),
        )
        assertEquals("ежик", ReadingAligner.normalize("Ёжик-Ok"))
    }

    @Test
    fun alignFollowsSpeechAndFlagsMisreads() {
        assertEquals(Alignment(3, false, consumedWords = 3), align("мама мыла раму"))
        // On a misread the index stays at 1 and the expected word is listed as suspected, although
        // all three heard words are consumed.
        assertEquals(Alignment(1, true, suspected = listOf("мыла"), consumedWords = 3), align("мама мила раму"))
        // The split "ма ма" is joined into "мама", reaching index 2.
        assertEquals(2, align("ма ма мыла").nextIndex)
        // A trailing fragment such as "мы" is not consumed, and a repeated "мама" is consumed
        // without advancing.
        assertEquals(Alignment(1, false, consumedWords = 1), align("мама мы"))
        assertEquals(Alignment(1, false, consumedWords = 2), align("мама мама"))
        // A right word heard at confidence 0.5 is flagged without naming a suspect. When
        // confidence is unavailable, a score of 0 is not held against the word.
        val unsure = ReadingAligner.align(expected, heard("мама") + HeardWord("мыла", 0.5f), 0)
        assertEquals(Alignment(1, true, consumedWords = 2), unsure)
        assertEquals(2, ReadingAligner.align(expected, listOf(HeardWord("мыла", 0f, confidenceAvailable = false)), 1).nextIndex)
    }

    @Test
    fun alignPartialStopsAtFirstMisreadAndConfirmsWholeSentences() {
        // Four words match but only three are confirmed, which is the end of the first sentence.
        // After a misread at word 1, nothing is confirmed.
        assertEquals(PartialReadingAlignment(4, 3), ReadingAligner.alignPartial(text, heard("мама мыла раму папа"), 0))
        assertEquals(PartialReadingAlignment(1, 0), ReadingAligner.alignPartial(text, heard("мама мила раму"), 0))
    }

    @Test
    fun contextForWordReturnsItsSentence() {
        val story = "Жил-был кот. Кот любил молоко!\nКонец"
        assertEquals("Кот любил молоко!", ReadingAligner.contextForWord(story, "кот", 2))
        assertEquals("Жил-был кот.", ReadingAligner.contextForWord(story, "кот", 3))
        // A newline also ends a sentence, so the last line counts without punctuation. An absent
        // word gives an empty string.
        assertEquals("Конец", ReadingAligner.contextForWord(story, "конец"))
        assertEquals("", ReadingAligner.contextForWord(story, "пёс"))
    }

    @Test
    fun trackerJoinsSplitWordsAcrossResultsAndSegments() {
        val tracker = ReadingSessionTracker(text)
        // Results within one segment are cumulative revisions, so "мы" and "ла" are joined across
        // results. Once segment 1 is final, a later result for it changes nothing, while the same
        // "пила" in a new segment is a misread of "Папа".
        assertEquals(1, tracker.accept(1, heard("мама мы"), false).confirmedIndex)
        assertEquals(2, tracker.accept(1, heard("мама мы ла"), false).confirmedIndex)
        assertEquals(3, tracker.accept(1, heard("мама мы ла раму"), true).confirmedIndex)
        assertEquals(ReadingSessionProgress(3), tracker.accept(1, heard("пила"), false))
        assertEquals(ReadingSessionProgress(3, true, listOf("Папа")), tracker.accept(2, heard("пила"), false))
        assertEquals(ReadingSessionProgress(5), tracker.accept(3, heard("папа читал"), false))
    }

    @Test
    fun trackerRescansRevisionsButNeverMovesBack() {
        val tracker = ReadingSessionTracker(text)
        assertTrue(tracker.accept(1, heard("мама мила"), false).needsRepeat)
        // Revisions are rescanned from the start, but the confirmed index never goes back:
        // revising to "мила" keeps 3 while still asking for a repeat.
        assertEquals(2, tracker.accept(1, heard("мама мыла рам"), false).confirmedIndex)
        assertEquals(ReadingSessionProgress(3), tracker.accept(1, heard("мама мыла раму"), false))
        val revised = tracker.accept(1, heard("мама мила"), false)
        assertEquals(3, revised.confirmedIndex)
        assertTrue(revised.needsRepeat)
    }

    @Test
    fun paginateSplitsAtSentencesAndBalancesRequestedPages() {
        val book = "Раз два три. Четыре пять шесть. Семь восемь девять десять.\n\nОдин два."
        // The 12 words form sentences of 3, 3 and 4 words plus a 2-word paragraph. Pages end only
        // at sentence ends, so the 4-word sentence fills a page alone and the paragraph starts a
        // new one.
        val pages = ReadingPages.paginate(book, wordsPerPage = 4)
        assertEquals(listOf(0 to 3, 3 to 6, 6 to 10, 10 to 12), pages.map { it.startWordIndex to it.endWordIndex })
        // Positions at or past the end map to the last page.
        assertEquals(listOf(0, 1, 2, 3, 3), listOf(0, 3, 6, 12, 99).map { ReadingPages.pageForPosition(pages, it) })
        // Two requested pages split the 12 words evenly, 6 and 6.
        val balanced = ReadingPages.paginate(book, requestedPages = 2)
        assertEquals(listOf(0 to 6, 6 to 12), balanced.map { it.startWordIndex to it.endWordIndex })
        val lines = ReadingPages.paginate("Строка один\nСтрока два", preserveLineBreaks = true).single().paragraphs
        assertEquals(listOf(false, true), lines.map { it.continuesParagraph })
        // A request for 41 pages is rejected.
        assertThrows(IllegalArgumentException::class.java) { ReadingPages.paginate(book, requestedPages = 41) }
    }
}
