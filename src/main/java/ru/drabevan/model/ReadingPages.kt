/*
 * Splits story text into pages of numbered word blocks. paginate turns the text into paragraphs,
 * or into single lines under preserveLineBreaks, and finds Cyrillic words, numbering them with one
 * running index across the whole text. With requestedPages the paragraphs go to balancedPages,
 * which cuts the word sequence into near-equal pages. Otherwise long paragraphs are cut into
 * blocks of at most wordsPerPage words, and the blocks are packed greedily onto pages.
 * pageForPosition maps a word index back to a page.
 */
package ru.drabevan.model

import kotlin.math.abs
import kotlin.math.roundToInt

object ReadingPages {
    fun paginate(
        text: String,
        wordsPerPage: Int = 90,
        requestedPages: Int? = null,
        // Каждая непустая строка абзаца становится отдельным блоком; все строки, кроме первой,
        // помечаются как продолжение абзаца.
        preserveLineBreaks: Boolean = false
    ): List<ReadingPage> {
        // A page size that is not positive, or a requested count outside 1..BookLimits.MAX_PAGES,
        // throws IllegalArgumentException before any work is done.
        require(wordsPerPage > 0)
        requestedPages?.let { require(it in 1..BookLimits.MAX_PAGES) }
        val countedParagraphs = mutableListOf<Pair<String, Boolean>>()
        StoryPolicy.paragraphs(text).forEach { paragraph ->
            if (preserveLineBreaks) {
                val lines = paragraph.lines().filter(String::isNotBlank)
                lines.forEachIndexed { index, line -> countedParagraphs.add(line to (index > 0)) }
            } else {
                countedParagraphs.add(paragraph to false)
            }
        }
        val paragraphs = mutableListOf<ReadingParagraph>()
        var globalIndex = 0
        countedParagraphs.forEach { (paragraph, continuesParagraph) ->
            val tokens = Regex("[А-Яа-яЁё]+(?:-[А-Яа-яЁё]+)?").findAll(paragraph).toList()
            val words = tokens.mapIndexed { index, match ->
                val start = if (index == 0) 0 else match.range.first
                val end = tokens.getOrNull(index + 1)?.range?.first ?: paragraph.length
                val spoken = paragraph.substring(start, end).trim()
                // Indexes run consecutively from 0 over the whole text, which balancedPages relies
                // on when it slices by index range.
                ReadingWord(index = globalIndex++, text = spoken)
            }
            paragraphs += ReadingParagraph(
                words = words,
                continuesParagraph = continuesParagraph
            )
        }
        // Dropping wordless paragraphs keeps words.last() valid later, and text with no Cyrillic
        // words yields no pages.
        paragraphs.removeAll { it.words.isEmpty() }

        // Если задано число страниц, границы выбираются в окрестности равномерного деления,
        // предпочитая конец предложения и абзаца.
        if (requestedPages != null) {
            return balancedPages(paragraphs, requestedPages)
        }

        // Длинные абзацы режем на блоки не длиннее wordsPerPage слов, затем блоки
        // раскладываем по страницам.
        val blocks = paragraphs.flatMap { paragraph ->
            val words = paragraph.words
            var cursor = 0
            buildList {
                while (cursor < words.size) {
                    // Граница блока сдвигается к концу предложения во второй половине окна.
                    var end = minOf(cursor + wordsPerPage, words.size)
                    if (end < words.size) {
                        // With wordsPerPage 90 and cursor 0, words 89 down to 45 are scanned; if
                        // word 70 ends a sentence, the block ends at 71, otherwise at 90.
                        val sentenceEnd = (end - 1 downTo cursor + wordsPerPage / 2)
                            .firstOrNull { Regex("[.!?…][»”\"]?$").containsMatchIn(words[it].text) }
                        if (sentenceEnd != null) end = sentenceEnd + 1
                    }
                    val continuesTokenRange = preserveLineBreaks && cursor > 0
                    add(
                        paragraph.copy(
                            words = words.subList(cursor, end),
                            continuesParagraph = paragraph.continuesParagraph || continuesTokenRange
                        )
                    )
                    cursor = end
                }
            }
        }
        val pages = mutableListOf<ReadingPage>()
        var current = mutableListOf<ReadingParagraph>()
        var currentCount = 0
        blocks.forEach { paragraph ->
            // Пустая страница недопустима ни при заданном объёме, ни при очень длинном абзаце.
            if (currentCount > 0 && currentCount + paragraph.words.size > wordsPerPage) {
                pages.add(ReadingPage(index = pages.size, paragraphs = current))
                current = mutableListOf()
                currentCount = 0
            }
            current.add(paragraph)
            currentCount += paragraph.words.size
        }
        if (current.isNotEmpty()) pages.add(ReadingPage(index = pages.size, paragraphs = current))
        return pages
    }

    private fun balancedPages(paragraphs: List<ReadingParagraph>, requestedPages: Int): List<ReadingPage> {
        val allWords = paragraphs.flatMap { it.words }
        if (allWords.isEmpty()) return emptyList()
        // The page count is capped at the number of words, so each page gets at least one word and
        // fewer pages than requested may come back.
        val count = requestedPages.coerceAtMost(allWords.size)
        // A boundary may fall after a word ending a sentence, with optional closing quotes or
        // brackets, or after a paragraph's last word.
        val sentenceStarts = allWords
            .filter { Regex("[.!?…][»”\"')\\]]*$").containsMatchIn(it.text) }
            .map { it.index + 1 }
            .toSet() + paragraphs.map { it.words.last().index + 1 }
        val boundaries = mutableListOf(0)
        for (page in 1 until count) {
            // Граница должна оставлять минимум одно слово последующим страницам и не
            // расходиться с равномерной шкалой слишком далеко.
            val previous = boundaries.last()
            val latest = allWords.size - (count - page)
            // With 100 words and 3 pages, the target is 33, the range is 1..98 and the tolerance
            // is max(12, 8) = 12; a sentence start at 40 lies 7 away, so the boundary moves to 40.
            var target = ((allWords.size.toDouble() * page / count).roundToInt()).coerceIn(previous + 1, latest)
            val nearest = sentenceStarts.filter { it in (previous + 1)..latest }.minByOrNull { abs(it - target) }
            val tolerance = maxOf(12, allWords.size / count / 4)
            if (nearest != null && abs(nearest - target) <= tolerance) target = nearest
            boundaries += target
        }
        boundaries += allWords.size
        return (0 until count).map { page ->
            val startWord = boundaries[page]
            val endWord = boundaries[page + 1]
            // A paragraph crossing a boundary is split, and each part keeps the original
            // continuesParagraph flag.
            val pageParagraphs = paragraphs.mapNotNull { paragraph ->
                val slice = paragraph.words.filter { it.index in startWord until endWord }
                if (slice.isEmpty()) null else paragraph.copy(words = slice)
            }
            ReadingPage(index = page, paragraphs = pageParagraphs)
        }
    }

    /**
     * Returns the first page whose endWordIndex exceeds position; beyond that it returns the last
     * index, or 0 for an empty list.
     */
    fun pageForPosition(pages: List<ReadingPage>, position: Int): Int =
        pages.indexOfFirst { position < it.endWordIndex }.takeIf { it >= 0 } ?: pages.lastIndex.coerceAtLeast(0)
}
