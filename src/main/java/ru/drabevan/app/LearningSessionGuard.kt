/*
 * Issues session tokens and lets only the latest begun, not yet invalidated token pass a matching
 * check; every method locks the guard.
 */
package ru.drabevan.app

class LearningSessionGuard {
    private var generation = 0L
    private var active: LearningSessionToken? = null

    fun begin(scope: String, childId: String, storyId: String?): LearningSessionToken = synchronized(this) {
        // Wraps to 1 instead of overflowing past Long.MAX_VALUE.
        generation = if (generation == Long.MAX_VALUE) 1 else generation + 1
        LearningSessionToken(scope, childId, storyId, generation).also { active = it }
    }

    fun invalidate() = synchronized(this) {
        active = null
    }

    fun accepts(token: LearningSessionToken, scope: String, childId: String, storyId: String?): Boolean = synchronized(this) {
        // Identity check: an equal but different token object is rejected.
        active === token && token.scope == scope && token.childId == childId && token.storyId == storyId
    }
}
