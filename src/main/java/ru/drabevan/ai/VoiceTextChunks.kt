/*
 * Splits text into whitespace-separated words rejoined with single spaces, closing a chunk after a
 * sentence mark or newline and before any word that would push it past 240 characters.
 */
package ru.drabevan.ai

object VoiceTextChunks {
    fun split(text: String): List<String> {
        val chunks = mutableListOf<String>()
        val current = StringBuilder()
        fun flush() {
            if (current.isNotEmpty()) {
                chunks += current.toString().trim()
                current.clear()
            }
        }

        Regex("\\S+\\s*").findAll(text).forEach { match ->
            val word = match.value.trimEnd()
            if (current.isNotEmpty() && current.length + 1 + word.length > 240) flush()
            if (current.isNotEmpty()) current.append(' ')
            current.append(word)
            // Closing quotes are stripped, so «Да!» still ends its sentence.
            val tail = word.trimEnd('»', '”', '"', '\'')
            if (tail.lastOrNull() in sentenceMarks || match.value.contains('\n')) flush()
        }
        flush()
        return chunks
    }

    private val sentenceMarks = setOf('.', '!', '?', '…')
}
