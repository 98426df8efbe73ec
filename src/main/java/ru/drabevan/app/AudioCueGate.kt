package ru.drabevan.app

/**
 * Lets each cue event through at most once, remembering the latest 256 ids.
 * A cue is consumed even when it is not played.
 */
class AudioCueGate {
    private val consumed = LinkedHashSet<String>()

    internal fun accept(
        eventId: String,
        enabled: Boolean,
        recording: Boolean,
        foreground: Boolean,
    ): Boolean {
        // Blank ids are rejected, and repeats return false before the play conditions are checked.
        if (eventId.isBlank() || !consumed.add(eventId)) return false
        // Insertion order makes first() the oldest id, so at most 256 are kept.
        if (consumed.size > 256) consumed.remove(consumed.first())
        return enabled && !recording && foreground
    }
}
