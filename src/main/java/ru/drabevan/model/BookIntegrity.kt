/*
 * Checks a downloaded story against its catalog summary (bounds, identity, provenance, word count,
 * SHA-256 of UTF-8 text) and merges reading progress on re-download.
 */
package ru.drabevan.model

import java.security.MessageDigest

object BookIntegrity {
    /**
     * All checks must hold; each digest byte becomes two lowercase hex digits, yielding 64
     * characters comparable with textSha256.
     */
    fun accepts(book: BookSummary, story: Story): Boolean = with(book) {
        language == "ru" &&
            level in 1..5 &&
            pageCount in 1..BookLimits.MAX_PAGES &&
            wordCount in 1..BookLimits.MAX_WORDS &&
            pageCount <= wordCount &&
            textSha256.matches(Regex("[a-f0-9]{64}")) &&
            story.id == storyId &&
            story.topic == title &&
            story.level == level &&
            !story.generated &&
            story.requestedPages == pageCount &&
            story.book == provenance() &&
            ReadingAligner.words(story.text).size == wordCount &&
            story.text.length <= BookLimits.MAX_CHARACTERS &&
            MessageDigest.getInstance("SHA-256")
                .digest(story.text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) } == textSha256
    }

    /**
     * Local progress survives only when id, text and provenance are unchanged.
     */
    fun preserveReading(existing: Story?, downloaded: Story): Story =
        if (existing == null || existing.id != downloaded.id || existing.text != downloaded.text || existing.book != downloaded.book) {
            downloaded
        } else {
            // Position 120 against a 100-word text clamps to 100; completion stays true once set.
            downloaded.copy(
                created = existing.created,
                position = maxOf(existing.position, downloaded.position).coerceIn(0, ReadingAligner.words(downloaded.text).size),
                completed = existing.completed || downloaded.completed,
            )
        }
}
