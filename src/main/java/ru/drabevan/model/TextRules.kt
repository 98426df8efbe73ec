/*
 * Checks and tidies generated children's stories. Words are split and normalized through
 * ReadingAligner, and word and sentence limits come from StoryPolicy per reading level. The
 * stories are matched to a requested topic, screened against a blocklist, cleaned of model markup,
 * and words are split into syllables with a middle dot.
 */
package ru.drabevan.model

object TextRules {
    // Prompt-injection markers and content not allowed in children's stories
    private val unsafe = Regex(
        "(?i)<\\|?(think|script|im_start)|ignore previous|инструкци[яию].*игнор|суицид|порно|изнасил|убийств|наркот"
    )

    fun fitsTopic(text: String, topic: String): Boolean {
        // Request words that say nothing about the topic itself
        val requestWords = setOf(
            "история", "историю", "истории", "сказка", "сказку", "рассказ", "рассказа", "напиши", "расскажи", "про", "как", "для", "что", "это", "который", "которая"
        )
        // Only normalized topic words of three or more letters that are not request words count.
        val important = ReadingAligner.words(topic)
            .map(ReadingAligner::normalize)
            .filter { it.length >= 3 && it !in requestWords }
        // A topic made only of request or short words places no limit, so any text passes.
        if (important.isEmpty()) return true
        val generated = ReadingAligner.words(text).map(ReadingAligner::normalize)
        // One matching topic word is enough. Known themes expand to fixed stem lists; other words
        // become a prefix that drops two letters from words of six or more letters and one
        // otherwise, but never goes below three letters (8 letters keep 6, 4 keep 3).
        return important.any { topicWord ->
            val related = when {
                topicWord.startsWith("косм") -> listOf("косм", "ракет", "планет", "звезд", "лун", "марс", "орбит")
                topicWord.startsWith("животн") -> listOf("животн", "кот", "кошк", "собак", "пес", "лис", "волк", "зай", "зая", "медвед", "птиц", "белк", "еж")
                topicWord.startsWith("приключ") -> listOf("приключ", "путешеств", "клад", "поход", "искал", "нашел", "нашли", "карт", "путь")
                else -> listOf(topicWord.take((topicWord.length - if (topicWord.length >= 6) 2 else 1).coerceAtLeast(3)))
            }
            generated.any { word -> related.any(word::startsWith) }
        }
    }

    fun validStory(text: String, level: Int, maximumWords: Int = StoryPolicy.maximumWords(level)): Boolean {
        val words = ReadingAligner.words(text)
        // Bounds are inclusive: 25 characters and 8 words at least.
        if (text.length !in 25..StoryPolicy.MAX_TEXT_LENGTH || words.size !in 8..maximumWords) return false
        if (unsafe.containsMatchIn(text)) return false
        // Ё and ё fall outside the basic Cyrillic range, so they are counted separately.
        val russianLetters = text.count { it.code in 0x0410..0x044F || it == 'ё' || it == 'Ё' }
        // The share is taken over every character, spaces and punctuation included.
        if (russianLetters <= text.length * 0.5) return false
        // split always yields at least one piece, so maxOf never sees an empty list.
        val longestSentence = text.split(Regex("[.!?…]+")).maxOf { ReadingAligner.words(it).size }
        return longestSentence <= StoryPolicy.sentenceLimit(level)
    }

    /**
     * Without a closing think tag, substringAfterLast keeps the whole text.
     */
    fun cleanGeneration(text: String): String =
        text
            .substringAfterLast("</think>")
            .replace(Regex("<\\|[^>]+\\|>"), "")
            .replace("**", "")
            .trim()
            .trim('"', '«', '»')

    fun syllables(word: String): String {
        val vowels = "аеёиоуыэюяАЕЁИОУЫЭЮЯ"
        val vowelIndexes = word.indices.filter { word[it] in vowels }
        // Words with fewer than two vowels are returned unchanged.
        if (vowelIndexes.size < 2) return word
        // Split before the consonant preceding the next vowel, keeping soft/hard signs and й with the left syllable
        val boundaries = buildSet {
            for ((left, right) in vowelIndexes.zipWithNext()) {
                // For "мама" (vowels at 1 and 3) the boundary is 2, giving "ма·ма".
                var boundary = if (right - left == 1) right else right - 1
                // For "подъезд" the boundary lands on ъ and moves to 4, giving "подъ·езд".
                while (boundary < right && word[boundary] in "ьъйЬЪЙ") boundary++
                add(boundary)
            }
        }
        return buildString {
            word.forEachIndexed { index, character ->
                if (index in boundaries) append('·')
                append(character)
            }
        }
    }
}
